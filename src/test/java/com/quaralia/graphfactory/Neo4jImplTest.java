/*
 * Four ordered tests run against the neo4j StubHost through the Neo4jImpl the factory returns.
 * They share the instance neo and the database state each test leaves behind: indexes first, then
 * four nodes, then edges between them, then drops. Checks run Cypher through neo.Cypher, and one
 * demands exactly one row and returns its first column as a Java value.
 */
package com.quaralia.graphfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.neo4jimpl.Neo4jImpl;
import com.quaralia.test.StubHost;

/**
 * Neo4jImpl, as the graph factory hands it out, against the stubs/ neo4j host (bolt on 7687, as the
 * shipped settings say).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Neo4jImplTest
{
    private static StubHost host;

    private static Neo4jImpl neo;

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("neo4j");
        // getGraph returns EpointGraph, so the cast is needed to reach the Cypher method.
        neo = (Neo4jImpl) EpointGraphFactory.getGraph("neo4j", "neo4j", null, null, null, null, null, null);
    }

    @AfterAll
    static void stop() {
        if (neo != null) {
            // The graph is closed before the host, so its connection ends while the server is
            // still up.
            neo.closeGraph();
        }
        if (host != null) {
            host.close();
        }
    }

    private static Map<String, Object> props(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Fails with the Cypher text as the message unless exactly one row comes back. Neo4j integers
     * arrive as Long, which is why the expected values below are 30L and so on.
     */
    private static Object one(String cypher) {
        List<org.neo4j.driver.Record> rows = neo.Cypher(cypher);
        assertEquals(1, rows.size(), cypher);
        return rows.get(0).get(0).asObject();
    }

    @Test
    @Order(1)
    void buildIndexAndConstraint() {
        // The last argument selects the kind of index: false gives a NONUNIQUE index and true a
        // UNIQUE one, as SHOW INDEXES reports.
        assertEquals("finished build", neo.buildIndex("idx", "name", 0, 0, "Person", false));
        assertEquals("finished build", neo.buildIndex("uq", "code", 0, 0, "City", true));
        // The "" forces string concatenation, so a row reads like "[Person][name]NONUNIQUE".
        List<String> indexes = neo.Cypher("SHOW INDEXES YIELD labelsOrTypes, properties, uniqueness WHERE properties IS NOT NULL").stream()
                .map(r -> r.get(0).asList() + "" + r.get(1).asList() + r.get(2).asString()).collect(Collectors.toList());
        assertTrue(indexes.contains("[Person][name]NONUNIQUE"), indexes.toString());
        assertTrue(indexes.contains("[City][code]UNIQUE"), indexes.toString());
    }

    @Test
    @Order(2)
    void upsertNodesCreatesThenUpdates() {
        // The node with an empty label is expected to be skipped. The total of 4 later is alice,
        // paris, bob and carol.
        neo.upsertNodes(Arrays.asList(new NewNode("Person", "alice", props("name", "Alice", "age", 30)),
                new NewNode("City", "paris", props("code", "PAR")), new NewNode("", "skipped", props("age", 1))));
        assertEquals(30L, one("MATCH (n:Person {name:'Alice'}) RETURN n.age"));
        // The node key is stored in a property named label + "_vguid".
        assertEquals("alice", one("MATCH (n:Person {name:'Alice'}) RETURN n.Person_vguid"));
        // a second node of the label is a node of its own; updating alice leaves it as it is
        neo.upsertNodes(Collections.singletonList(new NewNode("Person", "bob", props("name", "O'Brien", "age", 40))));
        neo.upsertNodes(Arrays.asList(new NewNode("Person", "alice", props("age", 31)),
                new NewNode("Person", "carol", new HashMap<String, Object>())));
        assertEquals(31L, one("MATCH (n:Person {name:'Alice'}) RETURN n.age"));
        assertEquals(40L, one("MATCH (n:Person {Person_vguid:'bob'}) RETURN n.age"));
        assertEquals("O'Brien", one("MATCH (n:Person {Person_vguid:'bob'}) RETURN n.name"));
        assertEquals(4L, one("MATCH (n) RETURN count(n)"));
        List<Object> labels = neo.queryNodeLabel().stream().map(r -> r.get("name")).collect(Collectors.toList());
        // Labels are expected in the order their nodes were first written.
        assertEquals(Arrays.asList("Person", "City"), labels);
    }

    @Test
    @Order(3)
    void upsertEdgesCreatesThenUpdates() {
        NewEdge edge = new NewEdge("Person", "alice", "City", "paris", "LIVES_IN");
        edge.setProps(props("since", 2020));
        // The edge with an empty label is expected to be skipped. bare has no properties but must
        // still be created.
        NewEdge blank = new NewEdge("Person", "alice", "City", "paris", "");
        blank.setProps(props("since", 1));
        NewEdge bare = new NewEdge("Person", "bob", "Person", "alice", "KNOWS");
        bare.setProps(new HashMap<String, Object>());
        neo.upsertEdges(Arrays.asList(edge, blank, bare));
        assertEquals(2020L, one("MATCH (:Person {name:'Alice'})-[r:LIVES_IN]->(:City {code:'PAR'}) RETURN r.since"));
        assertEquals(1L, one("MATCH (:Person {Person_vguid:'bob'})-[r:KNOWS]->(:Person {Person_vguid:'alice'}) RETURN count(r)"));
        // the edges join the existing nodes: no node is added
        assertEquals(4L, one("MATCH (n) RETURN count(n)"));
        // Reusing edge with a new value must update the one LIVES_IN edge, as the single-row check
        // below requires.
        edge.setProps(props("since", 2021));
        neo.upsertEdges(Collections.singletonList(edge));
        assertEquals(2021L, one("MATCH ()-[r:LIVES_IN]->() RETURN r.since"));
        // Sorted because the order of edge labels is not checked.
        List<Object> edgeLabels = neo.queryEdgeLabel().stream().map(r -> r.get("name")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("KNOWS", "LIVES_IN"), edgeLabels);
    }

    @Test
    @Order(4)
    void dropEdgeAndNodes() {
        neo.dropEdge(Collections.singletonList(new NewEdge("Person", "alice", "City", "paris", "LIVES_IN")));
        // Only the KNOWS edge from bob remains.
        assertEquals(1L, one("MATCH ()-[r]->() RETURN count(r)"));
        // dropping one node by name leaves the other nodes of its label
        neo.dropNodes(Arrays.asList(new NewNode("Person", "bob"), new NewNode("City", "")));
        // An empty key drops every City node. Dropping bob also removes his KNOWS edge, and alice
        // and carol remain as Person nodes.
        assertEquals(0L, one("MATCH ()-[r]->() RETURN count(r)"));
        assertEquals(2L, one("MATCH (n:Person) RETURN count(n)"));
        assertEquals(1L, one("MATCH (n:City) RETURN count(n)"));
    }
}
