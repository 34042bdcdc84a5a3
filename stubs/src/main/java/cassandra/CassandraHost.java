/*
 * Starts one real Cassandra node in this JVM from a YAML file written to a temp directory. For
 * each argument it then creates a keyspace with replication factor 1 and the fixed set of
 * JanusGraph tables, and prints the READY line. main keeps the JVM alive afterwards, or exits with
 * status 1 if the start fails.
 */
package cassandra;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.service.CassandraDaemon;

/**
 * stubs: a real single Cassandra node (cassandra-all) on loopback, native protocol on 9042.
 * JanusGraph 0.5.3 creates its tables with compression options that Cassandra 5 refuses, so the
 * tables JanusGraph uses are created ahead, with current option names, in each keyspace named on
 * the command line (JanusGraph's CREATE TABLE IF NOT EXISTS then passes).
 * Arguments: keyspace...
 */
public class CassandraHost
{
    private static final String[] TABLES = {"system_properties", "system_properties_lock_", "edgestore",
            "edgestore_lock_", "graphindex", "graphindex_lock_", "janusgraph_ids", "txlog", "systemlog" };

    public static void main(String[] args) throws Exception {
        try {
            start(args);
        }
        catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    private static void start(String[] args) throws Exception {
        File dir = Files.createTempDirectory("cassandra-host").toFile();
        String yaml = "cluster_name: stubs\n"
                + "num_tokens: 1\n"
                + "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
                + "endpoint_snitch: SimpleSnitch\n"
                + "listen_address: 127.0.0.1\n"
                + "rpc_address: 127.0.0.1\n"
                + "native_transport_port: 9042\n"
                + "storage_port: 7010\n"
                + "start_native_transport: true\n"
                + "commitlog_sync: periodic\n"
                + "commitlog_sync_period: 10000ms\n"
                + "data_file_directories: [" + new File(dir, "data") + "]\n"
                + "commitlog_directory: " + new File(dir, "commitlog") + "\n"
                + "saved_caches_directory: " + new File(dir, "caches") + "\n"
                + "hints_directory: " + new File(dir, "hints") + "\n"
                + "seed_provider:\n"
                + "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n"
                + "    parameters:\n"
                + "      - seeds: \"127.0.0.1:7010\"\n";
        File config = new File(dir, "cassandra.yaml");
        Files.write(config.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        System.setProperty("cassandra.config", config.toURI().toString());
        System.setProperty("cassandra.storagedir", dir.getAbsolutePath());
        System.setProperty("cassandra-foreground", "yes");
        CassandraDaemon daemon = new CassandraDaemon(true);
        daemon.activate();
        for (String keyspace : args) {
            QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS " + keyspace
                    + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
            for (String table : TABLES) {
                QueryProcessor.process("CREATE TABLE IF NOT EXISTS " + keyspace + "." + table
                        + " (key blob, column1 blob, value blob, PRIMARY KEY ((key), column1))"
                        + " WITH CLUSTERING ORDER BY (column1 ASC)"
                        + " AND compression = {'class': 'LZ4Compressor', 'chunk_length_in_kb': '64'}", ConsistencyLevel.ONE);
            }
        }
        System.out.println("READY native=localhost:9042 host=localhost");
    }
}
