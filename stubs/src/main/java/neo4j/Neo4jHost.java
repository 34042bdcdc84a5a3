package neo4j;

import java.nio.file.Files;
import java.nio.file.Path;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * stubs: a real Neo4j 4.4 (neo4j-harness) on loopback with bolt and basic auth, for Neo4jImpl.
 * Arguments: [bolt port, default 7687] [password of user neo4j, default neo4jpassword].
 * Each start is an empty database.
 */
public class Neo4jHost
{
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
        String password = args.length > 1 ? args[1] : "neo4jpassword";
        Path dir = Files.createTempDirectory("neo4j-host");
        Neo4j neo4j = Neo4jBuilders.newInProcessBuilder(dir)
                .withConfig(BoltConnector.enabled, true)
                .withConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .withConfig(GraphDatabaseSettings.auth_enabled, true)
                .withDisabledServer()
                .build();
        neo4j.databaseManagementService().database("system").executeTransactionally(
                "ALTER USER neo4j SET PASSWORD '" + password + "' CHANGE NOT REQUIRED");
        Runtime.getRuntime().addShutdownHook(new Thread(neo4j::close));
        System.out.println("READY bolt=" + neo4j.boltURI());
        Thread.currentThread().join();
    }
}
