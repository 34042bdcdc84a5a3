/*
 * Runs one scenario on JanusGraph with Cassandra storage and an Elasticsearch index host, with
 * both StubHosts started once for the class. The graph comes from the factory's eight-argument
 * getGraph, given the storage type and the two hosts. The test checks results through the
 * underlying JanusGraph traversal and ends by closing the graph.
 */
package com.quaralia.graphfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.janusgraph.core.JanusGraph;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.jgimpl.JanusGraphImpl;
import com.quaralia.test.StubHost;

/**
 * The graph factory with JanusGraph on Cassandra storage (stubs/ cassandra and es hosts).
 */
class JanusGraphCassandraTest
{
    private static StubHost cassandra;

    private static StubHost es;

    @BeforeAll
    static void start() throws Exception {
        // The second argument matches the graph name the test opens.
        cassandra = new StubHost("cassandra", "cass_g");
        es = new StubHost("es");
    }

    @AfterAll
    static void stop() {
        // Hosts close in the reverse of their start order. The null checks cover a start that
        // failed partway.
        if (es != null) {
            es.close();
        }
        if (cassandra != null) {
            cassandra.close();
        }
    }

    @Test
    void nodesAndEdgesOnCassandra() {
        // Arguments are name, graph type, storage type, URL (unused here), storage host, index
        // host, user and password.
        EpointGraph graph = EpointGraphFactory.getGraph("cass_g", "janusgraph", "cassandra", null,
                cassandra.get("host"), es.get("host"), null, null);
        assertTrue(graph instanceof JanusGraphImpl);
        graph.createNodeLabel("city");
        graph.createEdgeLabel("road", 0);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("name", "a");
        graph.upsertNodes(Arrays.asList(new NewNode("city", "a", props), new NewNode("city", "b", new HashMap<String, Object>())));
        NewEdge road = new NewEdge("city", "a", "city", "b", "road");
        road.setProps(Collections.singletonMap("km", 12));
        graph.upsertEdges(Collections.singletonList(road));
        JanusGraph jg = (JanusGraph) graph.getGraph();
        GraphTraversalSource g = jg.traversal();
        assertEquals(2L, g.V().hasLabel("city").count().next());
        // Each vertex keeps its key in a property named label + "_" + VGUID, so the lookup goes
        // from vertex a over road to b.
        assertEquals("b", g.V().has("city_" + ConstantVal.VGUID, "a").out("road").values("city_" + ConstantVal.VGUID).next());
        assertEquals(12, g.E().hasLabel("road").values("km").next());
        // An empty key is expected to drop every node of the label.
        graph.dropNodes(Collections.singletonList(new NewNode("city", "")));
        // JanusGraph transactions are bound to the thread. Rolling back discards this thread's
        // open transaction, so the count reads fresh data.
        jg.tx().rollback();
        assertEquals(0L, g.V().count().next());
        // This graph is not cached, so closeGraph is expected to close the JanusGraph itself.
        graph.closeGraph();
        assertTrue(jg.isClosed());
    }
}
