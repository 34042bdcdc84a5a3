/*
 * Tests the GES graph implementation as the factory hands it out, against the ges StubHost over
 * HTTPS. start points the JVM's default truststore at the host's own store before any test
 * connects, so HTTPS calls accept the host's certificate, and stop closes the host. Tests get a
 * graph in one of two ways: by passing "ges" as the type directly, or through gesFromSettings,
 * which answers the factory's settings lookup with a one-line file. Gremlin results come back as
 * JSON text, and data reads their "data" object.
 */
package com.quaralia.graphfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;
import com.quaralia.graphfactory.gesimpl.GesServiceImpl;
import com.quaralia.graphfactory.gesimpl.TokenCache;
import com.quaralia.test.StubHost;

/**
 * GesServiceImpl through the graph factory against the stubs/ GES stand-in (HTTPS on 8443, as the
 * shipped settings say; its certificate trusted through javax.net.ssl.trustStore).
 */
class GesServiceTest
{
    private static StubHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("ges");
        // These are JVM-wide settings. They must be set before the first HTTPS connection, since
        // the default SSL context reads them once, when it is first built.
        System.setProperty("javax.net.ssl.trustStore", host.get("truststore"));
        System.setProperty("javax.net.ssl.trustStorePassword", host.get("truststorepassword"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterAll
    static void stop() {
        // If the StubHost constructor threw, host is still null, and this check keeps stop from
        // adding a NullPointerException on top of that failure.
        if (host != null) {
            host.close();
        }
    }

    /** The factory reads graphType from eiAnalyse.properties; here that file says ges. */
    private static EpointGraph gesFromSettings(String graphName) {
        // Swaps in a context class loader that answers eiAnalyse.properties with "graphType=ges"
        // and passes every other resource to the original loader. Only lookups made through the
        // context class loader see this answer.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                if ("eiAnalyse.properties".equals(name)) {
                    return new ByteArrayInputStream("graphType=ges\n".getBytes(StandardCharsets.UTF_8));
                }
                return super.getResourceAsStream(name);
            }
        });
        try {
            return EpointGraphFactory.getGraph(graphName);
        }
        finally {
            // Restores the loader even when getGraph throws, so later tests on this thread read
            // the real resources.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Pairs the arguments as key, value, key, value, so map("name", "Ann") gives {name=Ann}. Keys
     * must be Strings, and an odd count throws ArrayIndexOutOfBoundsException at kv[i + 1].
     * HashMap keeps no order.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Takes only the first element of the gremlin result, parses its text as a JSON object and
     * returns its "data" member. An empty result list throws IndexOutOfBoundsException.
     */
    private static JSONObject data(EpointGraph graph, String gremlin) throws Exception {
        return JSON.parseObject(graph.gremlin(gremlin).get(0).toString()).getJSONObject("data");
    }

    @Test
    void propertyKeyConversion() {
        EpointGraph ges = EpointGraphFactory.getGraph("schema", "ges", null, null, null, null, null, null);
        assertTrue(ges instanceof GesServiceImpl);
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
        props.add(map("name", "name", "cardinality", 0, "dataType", String.class));
        props.add(map("name", "tags", "cardinality", 1, "dataType", Integer.class));
        props.add(map("name", "codes", "cardinality", 2, "dataType", Date.class));
        props.add(map("name", "flag", "cardinality", 5, "dataType", Boolean.class, "index", 1));
        props.add(map("name", "other", "cardinality", 0, "dataType", Object.class));
        ges.createPropertyKey(Collections.singletonList(new NewProperty("person", props)));
        // createPropertyKey is expected to rewrite these maps in place. Cardinality 0, 1 and 2
        // become single, list and set, and 5 falls back to single. Each Java class becomes a short
        // type name, with Object falling back to string.
        assertEquals(Arrays.asList("single", "list", "set", "single", "single"),
                props.stream().map(p -> p.get("cardinality")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("string", "int", "date", "bool", "string"),
                props.stream().map(p -> p.get("dataType")).collect(Collectors.toList()));
        // The integer index 1 is expected to come back as the String "1".
        assertEquals("1", props.get(3).get("index"));
        // operations GES does not offer stay as they are
        assertNull(ges.buildIndex("i", "name", 0, 0, "person", false));
        // GES exposes no underlying graph object, so getGraph is expected to return null.
        assertNull(ges.getGraph());
    }

    @Test
    void nodesEdgesAndGremlin() throws Exception {
        EpointGraph ges = gesFromSettings("people");
        assertTrue(ges instanceof GesServiceImpl);
        // A vertex id is the label, "_" and the key, so ("person", "A1") becomes 'person_A1'. The
        // vertex also carries that id in a person_vguid property.
        ges.upsertNodes(Arrays.asList(new NewNode("person", "A1", map("name", "Ann")),
                new NewNode("person", "B2", map("name", "Bob")), new NewNode("city", "C3", map("name", "Rome"))));
        assertEquals(3, data(ges, "g.V().count()").getJSONArray("results").getIntValue(0));
        JSONObject a1 = data(ges, "g.V('person_A1')").getJSONArray("vertices").getJSONObject(0);
        assertEquals("person", a1.getString("label"));
        assertEquals("person_A1", a1.getJSONObject("properties").getJSONArray("person_vguid").getString(0));

        // The same label and key again updates the existing vertex's name instead of adding a
        // vertex.
        ges.upsertNodes(Collections.singletonList(new NewNode("person", "A1", map("name", "Anna"))));
        assertEquals("Anna", data(ges, "g.V('person_A1').values('name')").getJSONArray("results").getString(0));

        NewEdge knows = new NewEdge("person", "A1", "person", "B2", "knows");
        knows.setProps(map("since", 2020));
        NewEdge lives = new NewEdge("person", "A1", "city", "C3", "livesIn");
        lives.setProps(map("years", 3));
        ges.upsertEdges(Arrays.asList(knows, lives));
        // The same NewEdge object is reused with a new value. The edge count stays at 2, so the
        // second upsert matches the edge by its endpoints and label and updates it.
        knows.setProps(map("since", 2021));
        ges.upsertEdges(Collections.singletonList(knows));
        assertEquals(2, data(ges, "g.E().count()").getJSONArray("results").getIntValue(0));
        assertEquals(2021, data(ges, "g.E().hasLabel('knows').values('since')").getJSONArray("results").getIntValue(0));

        // List equality also checks order: labels are expected in the order they were first
        // written.
        assertEquals(Arrays.asList("person", "city"), names(ges.queryNodeLabel()));
        assertEquals(Arrays.asList("knows", "livesIn"), names(ges.queryEdgeLabel()));

        ges.dropEdge(Collections.singletonList(knows));
        assertEquals(Arrays.asList("livesIn"), names(ges.queryEdgeLabel()));
        // Dropping C3 and B2 also removes both edges that touched them, which leaves only A1 and
        // no edges.
        ges.dropNodes(Arrays.asList(new NewNode("city", "C3"), new NewNode("person", "B2")));
        assertEquals(1, data(ges, "g.V().count()").getJSONArray("results").getIntValue(0));
        assertEquals(0, data(ges, "g.E().count()").getJSONArray("results").getIntValue(0));
    }

    @Test
    void tokenRenewedAfterADay() throws Exception {
        TokenCache first = TokenCache.getInstance();
        assertFalse(first.getToken().isEmpty());
        // tokendate is private, so reflection is used to move it back 86,400,001 ms, one
        // millisecond past a day. The test expects the next getInstance call to treat the token as
        // expired and fetch a different one.
        Field date = TokenCache.class.getDeclaredField("tokendate");
        date.setAccessible(true);
        date.set(first, new Date(first.getTokendate().getTime() - 86400001L));
        String renewed = TokenCache.getInstance().getToken();
        assertFalse(renewed.isEmpty());
        assertNotEquals(first.getToken(), renewed);
    }

    /**
     * Collects each record's "name" value, in record order.
     */
    private static List<Object> names(List<com.quaralia.core.grammar.Record> records) {
        return records.stream().map(r -> r.get("name")).collect(Collectors.toList());
    }
}
