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

import com.quaralia.core.grammar.Record;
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
        neo = (Neo4jImpl) EpointGraphFactory.getGraph("neo4j", "neo4j", null, null, null, null, null, null);
    }

    @AfterAll
    static void stop() {
        if (neo != null) {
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

    private static Object one(String cypher) {
        List<org.neo4j.driver.Record> rows = neo.Cypher(cypher);
        assertEquals(1, rows.size(), cypher);
        return rows.get(0).get(0).asObject();
    }

    @Test
    @Order(1)
    void buildIndexAndConstraint() {
        assertEquals("finished build", neo.buildIndex("idx", "name", 0, 0, "Person", false));
        assertEquals("finished build", neo.buildIndex("uq", "code", 0, 0, "City", true));
        List<String> indexes = neo.Cypher("SHOW INDEXES YIELD labelsOrTypes, properties, uniqueness WHERE properties IS NOT NULL").stream()
                .map(r -> r.get(0).asList() + "" + r.get(1).asList() + r.get(2).asString()).collect(Collectors.toList());
        assertTrue(indexes.contains("[Person][name]NONUNIQUE"), indexes.toString());
        assertTrue(indexes.contains("[City][code]UNIQUE"), indexes.toString());
    }

    @Test
    @Order(2)
    void upsertNodesCreatesThenUpdates() {
        neo.upsertNodes(Arrays.asList(new NewNode("Person", "alice", props("name", "'Alice'", "age", 30)),
                new NewNode("City", "paris", props("code", "'PAR'")), new NewNode("", "skipped", props("age", 1))));
        assertEquals(30L, one("MATCH (n:Person {name:'Alice'}) RETURN n.age"));
        neo.upsertNodes(Collections.singletonList(new NewNode("Person", "alice", props("age", 31))));
        assertEquals(31L, one("MATCH (n:Person {name:'Alice'}) RETURN n.age"));
        assertEquals(2L, one("MATCH (n) RETURN count(n)"));
        List<Object> labels = neo.queryNodeLabel().stream().map(r -> r.get("name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Person", "City"), labels);
    }

    @Test
    @Order(3)
    void upsertEdgesCreatesThenUpdates() {
        NewEdge edge = new NewEdge("Person", "a", "City", "c", "LIVES_IN");
        edge.setProps(props("since", 2020));
        NewEdge blank = new NewEdge("Person", "a", "City", "c", "");
        blank.setProps(props("since", 1));
        neo.upsertEdges(Arrays.asList(edge, blank));
        assertEquals(2020L, one("MATCH ()-[r:LIVES_IN]->() RETURN r.since"));
        edge.setProps(props("since", 2021));
        neo.upsertEdges(Collections.singletonList(edge));
        assertEquals(2021L, one("MATCH ()-[r:LIVES_IN]->() RETURN r.since"));
        List<Record> edgeLabels = neo.queryEdgeLabel();
        assertEquals(1, edgeLabels.size());
        assertEquals("LIVES_IN", edgeLabels.get(0).getStr("name"));
    }

    @Test
    @Order(4)
    void dropEdgeAndNodes() {
        neo.dropEdge(Collections.singletonList(new NewEdge("Person", "a", "City", "c", "LIVES_IN")));
        assertEquals(0L, one("MATCH ()-[r]->() RETURN count(r)"));
        neo.dropNodes(Arrays.asList(new NewNode("Person", "x"), new NewNode("City", "")));
        assertEquals(0L, one("MATCH (n:Person) RETURN count(n)"));
        assertTrue((Long) one("MATCH (n:City) RETURN count(n)") > 0);
    }
}
