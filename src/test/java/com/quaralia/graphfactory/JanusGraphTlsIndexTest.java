/*
 * Checks that JanusGraph reaches its mixed index through a TLS host that requires basic auth, with
 * storage and index on StubHosts and the default truststore set to the TLS host's store. First,
 * JanusGraphUtil.createInstance must open with the right credentials and throw with a wrong
 * password. Then a factory graph given the same credentials builds an index, writes a node and
 * polls until the index finds it.
 */
package com.quaralia.graphfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.janusgraph.core.JanusGraph;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.core.utils.hadoop.JanusGraphUtil;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.test.StubHost;

/**
 * The TLS/basic-auth index path: JanusGraph's index reached through nginx (stubs/ tlses host, TLS
 * with a self-signed certificate and basic auth) in front of the es host, with
 * CssCustomAuthenticator giving the credentials; storage on the hbase host.
 */
class JanusGraphTlsIndexTest
{
    private static StubHost hbase;

    private static StubHost es;

    private static StubHost tls;

    @BeforeAll
    static void start() throws Exception {
        hbase = new StubHost("hbase");
        es = new StubHost("es");
        tls = new StubHost("tlses");
        // These are JVM-wide settings and must be in place before the first TLS connection.
        System.setProperty("javax.net.ssl.trustStore", tls.get("truststore"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterAll
    static void stop() {
        // Closes the hosts in the reverse of their start order, skipping any that never started.
        for (StubHost host : new StubHost[] {tls, es, hbase }) {
            if (host != null) {
                host.close();
            }
        }
    }

    @Test
    void mixedIndexThroughTlsAndBasicAuth() throws InterruptedException {
        String url = hbase.get("url");
        String esHost = tls.get("host");
        // Arguments are storage URL, index host (the TLS front), graph name, user and password.
        JanusGraph opened = JanusGraphUtil.createInstance(url, esHost, "tlsutil", tls.get("user"), tls.get("password"));
        assertTrue(opened.isOpen());
        opened.close();
        // Any exception counts as a pass. The test does not check which failure a wrong password
        // causes.
        assertThrows(Exception.class, () -> JanusGraphUtil.createInstance(url, esHost, "tlsutil", tls.get("user"), "wrong"));

        EpointGraph graph = EpointGraphFactory.getGraph("tlsg", "janusgraph", "hbase", url, null, esHost,
                tls.get("user"), tls.get("password"));
        graph.createNodeLabel("person");
        graph.createJgPropertyKey("name", String.class, 0);
        // The index is built on the Elasticsearch side through the TLS host, so success shows the
        // credentials reached it.
        assertEquals(ConstantVal.CHECKSTR, graph.buildIndex("tlsidx", "name", 0, 1, "person", false));
        java.util.Map<String, Object> props = new java.util.HashMap<String, Object>();
        props.put("name", "ann");
        graph.upsertNodes(Collections.singletonList(new NewNode("person", "ann", props)));
        JanusGraph jg = (JanusGraph) graph.getGraph();
        long found = 0;
        // the mixed index answers once Elasticsearch has refreshed
        for (int i = 0; i < 20 && found == 0; i++) {
            Thread.sleep(500);
            jg.tx().rollback();
            found = jg.traversal().V().has("name", "ann").count().next();
        }
        assertEquals(1L, found);
        // Drops tlsg so that a later run starts without it.
        graph.dropGraph();
    }
}
