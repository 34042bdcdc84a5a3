/*
 * Tests the graph helpers against stub HBase and Elasticsearch hosts in a fixed order. Test 1
 * writes one probe vertex and reopens the same table through four connection forms. Test 2 builds
 * schema and indexes on a shared JanusGraphMaUtil, test 3 loads and edits data through that
 * schema, and test 4 renames, drops and closes. The static util field carries the open graph from
 * test 2 to the end, so the @Order values must be kept, and a later test run alone finds util
 * null.
 */
package com.quaralia.core.utils.hadoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.Multiplicity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaralia.core.grammar.Record;
import com.quaralia.test.StubHost;

/**
 * JanusGraphUtil and JanusGraphMaUtil with HBase storage (stubs/ hbase host) and an Elasticsearch
 * mixed index (stubs/ es host).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JanusGraphHelpersTest
{
    private static StubHost hbase;

    private static StubHost es;

    /**
     * Phoenix-form JDBC URL of the stub HBase host; test 1 strips its "jdbc:phoenix:" prefix to
     * build the other connection forms.
     */
    private static String url;

    /**
     * Set in test 2 and reused by tests 3 and 4; stop closes its graph only if a test got that
     * far.
     */
    private static JanusGraphMaUtil util;

    @BeforeAll
    static void start() throws Exception {
        hbase = new StubHost("hbase");
        es = new StubHost("es");
        url = hbase.get("url");
    }

    @AfterAll
    static void stop() {
        if (util != null) {
            util.closeGraph();
        }
        if (es != null) {
            es.close();
        }
        if (hbase != null) {
            hbase.close();
        }
    }

    @Test
    @Order(1)
    void instancesFromEachUrlForm() throws Exception {
        // The probe is committed before close so that each instance opened below on table "jgutil"
        // counts exactly one "probe" vertex.
        JanusGraph first = JanusGraphUtil.createInstance(url, "localhost", "jgutil");
        first.traversal().addV("probe").property("name", "p").iterate();
        first.tx().commit();
        first.close();
        String plain = url.substring("jdbc:phoenix:".length());
        // Four forms: the plain quorum with an extra "★zk2:2181" suffix, the plain quorum with two
        // null arguments, the host, the stub's zkport and the "/hbase" znode given separately, and
        // a Spark instance built from the full URL.
        List<JanusGraph> graphs = Arrays.asList(JanusGraphUtil.createInstance(plain + "★zk2:2181", "localhost", "jgutil"),
                JanusGraphUtil.createInstance(plain, "localhost", "jgutil", null, null),
                JanusGraphUtil.createInstance("localhost", hbase.get("zkport"), "/hbase", "localhost", "jgutil", null, null),
                JanusGraphUtil.createSparkInstance(url, "localhost", "jgutil"));
        for (JanusGraph graph : graphs) {
            assertEquals(1L, graph.traversal().V().hasLabel("probe").count().next());
            graph.close();
        }
    }

    @Test
    @Order(2)
    void schemaAndIndexes() throws Exception {
        util = JanusGraphMaUtil.getInstance("jgma", url, "localhost");
        util.openGraph();
        util.createVertexLabel("person");
        // The last argument selects cardinality: the checks below expect 1 to give LIST and 2 to
        // give SET, and edge label code 3 to give something other than MULTI.
        util.createPropertyKey("name", String.class, 0);
        util.createPropertyKey("nick", String.class, 1);
        util.createPropertyKey("tag", String.class, 2);
        util.createEdgeLabel("knows", 0);
        util.createEdgeLabel("mentor", 3);
        // Closing management and reopening makes the checks read the committed schema through a
        // fresh management object.
        util.closeManagement();
        util.openGraph();
        assertEquals(Cardinality.LIST, util.getGraph().openManagement().getPropertyKey("nick").cardinality());
        assertEquals(Cardinality.SET, util.getGraph().openManagement().getPropertyKey("tag").cardinality());
        assertNotEquals(Multiplicity.MULTI, util.getGraph().openManagement().getEdgeLabel("mentor").multiplicity());
        assertTrue(names(util.showVertexLabel()).contains("person"));
        assertTrue(names(util.showEdgeLabel()).containsAll(Arrays.asList("knows", "mentor")));
        assertTrue(names(util.showPropertyKey()).containsAll(Arrays.asList("name", "nick")));

        String mixed = util.getIndexName("byName", 0, true);
        assertTrue(mixed.matches("byname\\d{14}"), mixed);
        util.buildIndex(mixed, "name", 0, 1, 2, false);
        assertEquals(ConstantVal.CHECKSTR, util.testPropAndIndex("name", mixed));
        assertEquals(mixed, util.getIndexName("byName", 0, true));
        util.buildCombIndex("tagcomb", Collections.singletonList("tag"), 0, false);
        assertEquals(ConstantVal.CHECKSTR, util.testPropAndIndex("tag", "tagcomb"));
        // With false the name is returned as given.
        assertEquals("tagcomb", util.getIndexName("tagcomb", 0, false));
        // testPropAndIndex returns CHECKSTR only when both the property and the index exist; a
        // missing property or unknown index yields some other string.
        assertFalse(ConstantVal.CHECKSTR.equals(util.testPropAndIndex("missing", null)));
        assertFalse(ConstantVal.CHECKSTR.equals(util.testPropAndIndex("name", "noindex")));
        util.showVertexIndex();
        util.showEdgeIndex();
        util.deleteIndex("tagcomb");
        // After deleteIndex the index still reports, now with a DISABLED status.
        assertTrue(util.testPropAndIndex("tag", "tagcomb").contains("DISABLED"));
    }

    @Test
    @Order(3)
    void data() throws Exception {
        // Before each read the thread's transaction is rolled back, so the next read starts a new
        // transaction and sees what the helper committed.
        GraphTraversalSource g = util.getGraph().traversal();
        assertTrue(util.insertNode("person", Arrays.asList(new Record().set("name", "ann"), new Record().set("name", "bob")), true));
        assertTrue(util.insertNode("person", Collections.singletonList(new Record().set("name", "cid")), false));
        assertFalse(util.insertNode("", Collections.singletonList(new Record().set("name", "x")), true));
        // Three names were inserted, but only the batch inserted with true is found under the
        // VLABEL property, hence 2.
        assertEquals(2L, g.V().has(ConstantVal.VLABEL, "person").count().next());
        // the mixed index answers once Elasticsearch has refreshed
        long found = 0;
        // Polls up to 20 times at 500 ms, about 10 s, for the index to return the vertex.
        for (int i = 0; i < 20 && found == 0; i++) {
            Thread.sleep(500);
            util.getGraph().tx().rollback();
            found = g.V().has("name", "ann").count().next();
        }
        assertEquals(1L, found);

        long ann = (Long) g.V().has("name", "ann").id().next();
        long bob = (Long) g.V().has("name", "bob").id().next();
        assertTrue(util.insertEdge("knows", Collections.singletonList(new Record().set("from", ann).set("to", bob))));
        assertFalse(util.insertEdge("knows", Collections.singletonList(new Record().set("from", ann).set("to", 999999L))));
        util.getGraph().tx().rollback();
        assertEquals(1L, g.E().hasLabel("knows").count().next());

        assertTrue(util.upsertGuid("citizen", Arrays.asList("320102199001011234", "32010219900101122X"), 0));
        assertTrue(util.upsertGuidJp("resident", Arrays.asList("320102199001011234", "320102900101122"), 0));
        util.getGraph().tx().rollback();
        Map<Object, Object> sexes = new HashMap<Object, Object>();
        // Each vertex is keyed by its "resident_" plus VGUID value; the expected "1" and "2" are
        // the values stored under resident_XB for the two inputs.
        g.V().has(ConstantVal.VLABEL, "resident").forEachRemaining(v -> sexes.put(v.value("resident_" + ConstantVal.VGUID),
                v.value("resident_XB")));
        assertEquals("1", sexes.get("320102199001011234"));
        assertEquals("2", sexes.get("320102900101122"));

        Map<String, Map<String, Object>> upsert = new HashMap<String, Map<String, Object>>();
        upsert.put("g1", Collections.singletonMap("name", "first"));
        assertTrue(util.upsertNode("member", upsert));
        upsert.put("g1", Collections.singletonMap("name", "second"));
        // The second upsert on key "g1" replaces the name instead of adding a vertex, so one
        // "member" named "second" remains.
        assertTrue(util.upsertNode("member", upsert));
        util.getGraph().tx().rollback();
        assertEquals(Collections.singletonList("second"), g.V().has(ConstantVal.VLABEL, "member").values("name").toList());

        // The map key is the vertex id as a string.
        assertTrue(util.updateNodeProperty("person", Collections.singletonMap(String.valueOf(bob), new Record().set("tag", "t"))));
        util.getGraph().tx().rollback();
        assertEquals("t", g.V(bob).values("tag").next());
        util.deleteNProperty("person", Collections.singletonMap("name", "bob"), new String[] {"tag" });
        util.getGraph().tx().rollback();
        assertFalse(g.V(bob).values("tag").hasNext());

        // Each map in the list selects vertices to delete by property value; afterwards only the
        // second person remains.
        util.deleteNode("person", Collections.singletonList(Collections.singletonMap("name", "ann")));
        util.getGraph().tx().rollback();
        assertEquals(Collections.singletonList("bob"), g.V().has(ConstantVal.VLABEL, "person").values("name").toList());
    }

    @Test
    @Order(4)
    void renamesDropsAndClose() {
        // Both maps are keyed old name to new name; the checks below run after closeManagement and
        // openGraph so they see the renames.
        util.updateVertexLabel(Collections.singletonMap("person", "human"));
        util.updateRelationTypes(Collections.singletonMap("knows", "likes"));
        util.dropPropertyKey("nick");
        util.closeManagement();
        util.openGraph();
        assertTrue(names(util.showVertexLabel()).contains("human"));
        assertTrue(names(util.showEdgeLabel()).contains("likes"));
        assertFalse(names(util.showPropertyKey()).contains("nick"));
        util.clearOpenInstances();
        // clearOpenInstances runs before dropGraph, and closeGraph afterwards leaves getGraph
        // returning null.
        util.dropGraph();
        util.closeGraph();
        assertEquals(null, util.getGraph());
    }

    /**
     * Collects the "name" field of each Record returned by the show* listings.
     */
    private static List<Object> names(List<Record> records) {
        return records.stream().map(r -> r.get("name")).collect(Collectors.toList());
    }
}
