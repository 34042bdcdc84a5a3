/*
 * Drives a JanusGraph on HBase through the factory with the graph cache on, in five ordered tests
 * that share the graph in the static field graph. Each test relies on the schema and data the
 * earlier ones leave, so the @Order values must stay. start adds isOpenCache=1 to the settings
 * file, builds the cache for factory_g and reads the cache queue while that loader is in place.
 * Reads go through jg(), usually after tx().rollback(), so they see committed data and not a stale
 * thread-bound transaction.
 */
package com.quaralia.graphfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.graphfactory.Cache.JanusgraphCacheUtil;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;
import com.quaralia.graphfactory.jgimpl.JanusGraphImpl;
import com.quaralia.graphfactory.jgimpl.JanusGraphStorageCassandraImpl;
import com.quaralia.graphfactory.jgimpl.JanusGraphStorageHbaseImpl;
import com.quaralia.test.StubHost;

/**
 * The graph factory with graphType janusgraph on HBase storage (stubs/ hbase and es hosts), with the
 * graph cache switched on (isOpenCache=1).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JanusGraphFactoryTest
{
    private static StubHost hbase;

    private static StubHost es;

    /**
     * Set by the first test and used by all the later ones, so running a later test on its own
     * leaves it null.
     */
    private static EpointGraph graph;

    @BeforeAll
    static void start() throws Exception {
        hbase = new StubHost("hbase");
        es = new StubHost("es");
        // the settings with isOpenCache=1, read once when the factory classes load
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                if ("epointframe.properties".equals(name)) {
                    // The extra line is appended after the real file content, and its leading
                    // newline keeps it from joining the file's last line. Properties keeps the
                    // last value read for a key, so this line overrides any earlier isOpenCache.
                    return new SequenceInputStream(in,
                            new ByteArrayInputStream("\nisOpenCache=1\n".getBytes(StandardCharsets.UTF_8)));
                }
                return in;
            }
        });
        try {
            // Both calls run inside the try, so the factory classes load while the swapped loader
            // is active.
            JanusgraphCacheUtil.bulidCache(Collections.singletonList("factory_g"));
            EpointGraphFactory.getGraphCacheQueue();
        }
        finally {
            // Puts back the original loader whether or not the cache build succeeded.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @AfterAll
    static void stop() {
        if (es != null) {
            es.close();
        }
        if (hbase != null) {
            hbase.close();
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Casts on each call, so it always returns whatever JanusGraph the factory graph currently
     * holds.
     */
    private static JanusGraph jg() {
        return (JanusGraph) graph.getGraph();
    }

    private static List<Object> names(List<Record> records) {
        return records.stream().map(r -> r.get("name")).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void cacheAndStorageChoice() throws IOException {
        // The cache must already hold factory_g before any getGraph call.
        assertTrue(EpointGraphFactory.getGraphCacheQueue().containsKey("factory_g"));
        graph = EpointGraphFactory.getGraph("factory_g");
        assertTrue(graph instanceof JanusGraphImpl);
        // Lookup by name returns the cached instance itself. The full-argument call below returns
        // the same instance too, whatever arguments it is given.
        assertSame(EpointGraphFactory.getGraphCacheQueue().get("factory_g"), graph);
        assertSame(graph, EpointGraphFactory.getGraph("factory_g", "janusgraph", "hbase", hbase.get("url"), null,
                "localhost", null, null));
        assertTrue(EpointGraphStorageFactory.getGraphStorage() instanceof JanusGraphStorageHbaseImpl);
        assertTrue(EpointGraphStorageFactory.getGraphStorage("cassandra") instanceof JanusGraphStorageCassandraImpl);
        // Both the no-argument form and an unknown storage name are expected to give HBase
        // storage.
        assertTrue(EpointGraphStorageFactory.getGraphStorage("other") instanceof JanusGraphStorageHbaseImpl);
        // An unknown graph type gives null rather than an exception.
        assertEquals(null, EpointGraphFactory.getGraph("x", "other", null, null, null, null, null, null));
        // with Kerberos files present, a principal handed to the storage is the one it uses
        File keytab = new File("user.keytab");
        try {
            // createNewFile returns false if user.keytab already exists, so a file left over from
            // an earlier run fails this test. finally deletes it either way.
            assertTrue(keytab.createNewFile());
            assertEquals("hbase/given@REALM", JanusGraphStorageHbaseImpl.getBaseConfig("localhost", "2181", "/hbase",
                    "localhost", "g", false, null, null, "hbase/given@REALM")
                    .getString("storage.hbase.ext.hbase.master.kerberos.principal"));
        }
        finally {
            keytab.delete();
        }
    }

    @Test
    @Order(2)
    void schemaAndIndex() {
        graph.createNodeLabel("person");
        graph.createEdgeLabel("owns", 0);
        graph.createJgPropertyKey("age", Integer.class, 0);
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
        props.add(map("name", "name", "cardinality", 0, "dataType", String.class));
        props.add(map("name", "tags", "cardinality", 1, "dataType", String.class));
        props.add(map("name", "person_" + ConstantVal.VGUID, "cardinality", 0, "dataType", String.class));
        graph.createPropertyKey(Collections.singletonList(new NewProperty("person", props)));
        assertTrue(names(graph.queryNodeLabel()).contains("person"));
        assertTrue(names(graph.queryEdgeLabel()).contains("owns"));
        // buildIndex reports success by returning CHECKSTR. The other index calls in these tests
        // compare against it.
        assertEquals(ConstantVal.CHECKSTR, graph.buildIndex("idxname", "name", 0, 1, "person", false));
        // "name" is part of "idxname...", yet names an index of its own
        assertEquals(ConstantVal.CHECKSTR, graph.buildIndex("name", "age", 0, 0, "person", false));
        // Management is only read here, and the rollback closes it without changes.
        JanusGraphManagement mgmt = jg().openManagement();
        assertTrue(StreamSupport.stream(mgmt.getGraphIndexes(Vertex.class).spliterator(), false)
                .anyMatch(index -> index.name().startsWith("name")));
        mgmt.rollback();
        // a failed build leaves the schema readable
        assertNotEquals(ConstantVal.CHECKSTR, graph.buildIndex("badidx", "age", 0, 1, "person", false));
        assertTrue(names(graph.queryNodeLabel()).contains("person"));
    }

    @Test
    @Order(3)
    void nodesEdgesAndGremlin() throws Exception {
        GraphTraversalSource g = jg().traversal();
        // zs has its name given as a one-element list. The node with an empty label is expected to
        // be skipped, which is why the count below is 3 (zs, ls, ww).
        graph.upsertNodes(Arrays.asList(new NewNode("person", "zs", map("name", Arrays.asList("zs"), "age", 25)),
                new NewNode("person", "ls", map("name", "ls", "tags", Arrays.asList("a", "b"))),
                new NewNode("person", "ww", map("name", "ww")), new NewNode("", "skipped", map("age", 1))));
        // a failing entry rolls the list back and reaches the caller
        assertThrows(RuntimeException.class, () -> graph.upsertNodes(Arrays.asList(new NewNode("person", "ok", map("age", 1)),
                new NewNode("person", "bad", map("age", "not a number")))));
        // The count of 3 also shows that "ok" from the failed batch was not kept. zs's age moves
        // from 25 to 26 without adding a vertex.
        graph.upsertNodes(Collections.singletonList(new NewNode("person", "zs", map("age", 26))));
        jg().tx().rollback();
        assertEquals(3L, g.V().hasLabel("person").count().next());
        assertEquals(26, g.V().has("person_" + ConstantVal.VGUID, "zs").values("age").next());
        // tags was created with cardinality 1, so the two-element list is stored as two values.
        assertEquals(2L, g.V().has("person_" + ConstantVal.VGUID, "ls").values("tags").count().next());

        NewEdge owns = new NewEdge("person", "zs", "person", "ls", "owns");
        owns.setProps(map("age", 1));
        // The edge to the missing vertex "nobody" is expected to be skipped, leaving one owns
        // edge.
        graph.upsertEdges(Arrays.asList(owns, new NewEdge("person", "zs", "person", "nobody", "owns")));
        owns.setProps(map("age", 2));
        graph.upsertEdges(Collections.singletonList(owns));
        jg().tx().rollback();
        // A single value of 2 shows that the second upsert updated the edge rather than adding
        // another.
        assertEquals(Collections.singletonList(2), g.E().hasLabel("owns").values("age").toList());

        // openGraph is called before gremlin. Each gremlin result is a one-element list holding a
        // Long count.
        graph.openGraph();
        assertEquals(Collections.singletonList(3L), graph.gremlin("g.V().hasLabel('person').count()"));
        assertEquals(Collections.singletonList(1L), graph.gremlin("g.E().count()"));

        // A fresh NewEdge with the same endpoints and label identifies the edge to drop.
        graph.dropEdge(Collections.singletonList(new NewEdge("person", "zs", "person", "ls", "owns")));
        jg().tx().rollback();
        assertEquals(0L, g.E().count().next());
        graph.dropNodes(Collections.singletonList(new NewNode("person", "ww")));
        Object lsId = g.V().has("person_" + ConstantVal.VGUID, "ls").id().next();
        // The one-argument NewNode carries a vertex id as text, so ls is dropped by id rather than
        // by label and key.
        graph.dropNodes(Collections.singletonList(new NewNode(lsId.toString())));
        jg().tx().rollback();
        assertEquals(Collections.singletonList("zs"), g.V().values("person_" + ConstantVal.VGUID).toList());
        // An empty key drops every remaining person node.
        graph.dropNodes(Collections.singletonList(new NewNode("person", "")));
        jg().tx().rollback();
        assertEquals(0L, g.V().count().next());
    }

    @Test
    @Order(4)
    void deleteIndexAndClose() {
        graph.deleteIndex("idxname", 0);
        JanusGraph jg = jg();
        // After deleteIndex, rebuilding idxname on a key that does not exist must not return
        // CHECKSTR.
        assertFalse(ConstantVal.CHECKSTR.equals(graph.buildIndex("idxname", "missingkey", 0, 1, "person", false)));
        // a cached graph stays open
        graph.closeGraph();
        assertTrue(jg.isOpen());
        // Lookup by name still returns the cached instance after closeGraph.
        assertSame(graph, EpointGraphFactory.getGraph("factory_g"));
    }

    /** FactoryTest's main: the factory demo, run as its users run it. */
    @Test
    @Order(5)
    void factoryDemoMain() throws Exception {
        // The test expects main to leave a graph named ges_58db_guangxi that holds exactly one
        // has1 edge.
        FactoryTest.main(new String[0]);
        EpointGraph demoGraph = EpointGraphFactory.getGraph("ges_58db_guangxi");
        JanusGraph demo = (JanusGraph) demoGraph.getGraph();
        assertEquals(1L, demo.traversal().E().hasLabel("has1").count().next());
        // gremlin of the second open graph runs against that graph
        graph.openGraph();
        demoGraph.openGraph();
        assertEquals(Collections.singletonList(1L), demoGraph.gremlin("g.E().hasLabel('has1').count()"));
        // As the last ordered test, it drops factory_g so that nothing is left for the next run.
        graph.dropGraph();
    }
}
