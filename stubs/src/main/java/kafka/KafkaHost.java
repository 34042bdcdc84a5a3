package kafka;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.cli.ConnectStandalone;
import org.apache.kafka.connect.runtime.Connect;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

/**
 * stubs: a real single Kafka broker (KRaft, with the standard ACL authorizer; ANONYMOUS is a super
 * user and everyone is allowed where a resource has no ACL) and a real Kafka Connect worker
 * (standalone, the file connectors on its classpath), both on loopback.
 * Arguments: [broker port, default 9092] [Connect REST port, default 8083]; with
 * [krb5.conf] [keytab holding kafka/localhost] [realm] from the kdc host it also opens a
 * SASL_PLAINTEXT (GSSAPI) listener on the broker port + 1.
 */
public class KafkaHost
{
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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        int restPort = args.length > 1 ? Integer.parseInt(args[1]) : 8083;
        int controllerPort = port + 1000;
        File base = Files.createTempDirectory("kafka-host").toFile();
        File logs = new File(base, "logs");
        logs.mkdirs();

        // what "kafka-storage format" writes: the node's identity in its log folder
        Properties meta = new Properties();
        meta.setProperty("version", "1");
        meta.setProperty("cluster.id", Uuid.randomUuid().toString());
        meta.setProperty("node.id", "1");
        meta.setProperty("directory.id", Uuid.randomUuid().toString());
        try (OutputStream out = new FileOutputStream(new File(logs, "meta.properties"))) {
            meta.store(out, null);
        }

        Properties props = new Properties();
        props.setProperty("process.roles", "broker,controller");
        props.setProperty("node.id", "1");
        props.setProperty("controller.quorum.voters", "1@localhost:" + controllerPort);
        String sasl = "";
        if (args.length > 4) {
            System.setProperty("java.security.krb5.conf", args[2]);
            sasl = ",SASL_PLAINTEXT://localhost:" + (port + 1);
            props.setProperty("sasl.enabled.mechanisms", "GSSAPI");
            props.setProperty("sasl.kerberos.service.name", "kafka");
            props.setProperty("listener.name.sasl_plaintext.gssapi.sasl.jaas.config",
                    "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true keyTab=\""
                            + args[3] + "\" principal=\"kafka/localhost@" + args[4] + "\";");
        }
        props.setProperty("listeners",
                "PLAINTEXT://localhost:" + port + sasl + ",CONTROLLER://localhost:" + controllerPort);
        props.setProperty("advertised.listeners", "PLAINTEXT://localhost:" + port + sasl);
        props.setProperty("controller.listener.names", "CONTROLLER");
        props.setProperty("inter.broker.listener.name", "PLAINTEXT");
        props.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.setProperty("log.dirs", logs.getAbsolutePath());
        props.setProperty("offsets.topic.replication.factor", "1");
        props.setProperty("offsets.topic.num.partitions", "1");
        props.setProperty("transaction.state.log.replication.factor", "1");
        props.setProperty("transaction.state.log.min.isr", "1");
        props.setProperty("group.initial.rebalance.delay.ms", "0");
        props.setProperty("authorizer.class.name", "org.apache.kafka.metadata.authorizer.StandardAuthorizer");
        props.setProperty("allow.everyone.if.no.acl.found", "true");
        props.setProperty("super.users", "User:ANONYMOUS");
        KafkaRaftServer broker = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM);
        broker.startup();

        Map<String, String> worker = new HashMap<String, String>();
        worker.put("bootstrap.servers", "localhost:" + port);
        worker.put("listeners", "http://localhost:" + restPort);
        worker.put("key.converter", "org.apache.kafka.connect.storage.StringConverter");
        worker.put("value.converter", "org.apache.kafka.connect.storage.StringConverter");
        worker.put("offset.storage.file.filename", new File(base, "connect.offsets").getAbsolutePath());
        worker.put("offset.flush.interval.ms", "1000");
        // Unlike the connect-standalone command, which reads its worker settings from a file and
        // can start connectors named in further files, this worker takes its settings from the map
        // above and starts with no connectors, so connectors are only added through the REST port.
        // The offset flush interval is 1000 ms here, against Kafka's default of 60000.
        Connect connect = new ConnectStandalone().startConnect(worker);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            connect.stop();
            broker.shutdown();
        }));
        System.out.println("READY bootstrap=localhost:" + port + " connect=http://localhost:" + restPort
                + (sasl.isEmpty() ? "" : " sasl=localhost:" + (port + 1)));
    }
}
