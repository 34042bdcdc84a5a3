/*
 * Runs ordered Kerberos tests against a StubHost kdc that supplies a realm, a krb5.conf and a
 * keytab. The first two tests drive Hadoop's keytab login from the classes folder and from an
 * explicit folder, taking the principal from the hadoopprincipal system property. The third starts
 * a kafka StubHost and moves one message through the SASL plug-in with the admin, producer, topic
 * and consumer helpers. The order matters because UserGroupInformation's login is process-wide:
 * test 1 must see no keytab login before it copies files in, and test 2 replaces that login.
 */
package com.quaralia.bigdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaAdminClient;
import com.quaralia.core.utils.hadoop.EpointKafkaConsumer;
import com.quaralia.core.utils.hadoop.EpointKafkaDefaultSASLPlugin;
import com.quaralia.core.utils.hadoop.EpointKafkaHelper;
import com.quaralia.core.utils.hadoop.EpointKafkaProducer;
import com.quaralia.core.utils.hadoop.EpointKafkaSASL;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.test.StubHost;

/**
 * Hadoop's keytab login and the Kafka SASL plug-in against the stubs/ kdc host (and the kafka host
 * with its GSSAPI listener).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KerberosTest
{
    private static StubHost kdc;

    private static String realm;

    private static File krb5;

    private static File keytab;

    @BeforeAll
    static void start() throws Exception {
        // The host name is followed by the principals its keytab must hold; the tests later log in
        // as user and client from that one keytab.
        kdc = new StubHost("kdc", "user", "client", "kafka/localhost");
        realm = kdc.get("realm");
        krb5 = new File(kdc.get("krb5conf"));
        keytab = new File(kdc.get("keytab"));
    }

    @AfterAll
    static void stop() {
        String classes = ClassPathUtil.getClassesPath();
        // The copied files and the property are removed again here, in case a test failed before
        // its own cleanup ran.
        new File(classes + "krb5.conf").delete();
        new File(classes + "user.keytab").delete();
        System.clearProperty("hadoopprincipal");
        if (kdc != null) {
            kdc.close();
        }
    }

    private static void copyInto(String folder) throws Exception {
        // REPLACE_EXISTING lets reruns, and the repeated copies in different tests, overwrite
        // earlier files.
        Files.copy(krb5.toPath(), new File(folder, "krb5.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(keytab.toPath(), new File(folder, "user.keytab").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    @Order(1)
    void classesFolderLoginAndRelogin() throws Exception {
        String classes = ClassPathUtil.getClassesPath();
        // The principal must be set before inithadoopkerberos runs, because the login reads it
        // from this property.
        System.setProperty("hadoopprincipal", "user@" + realm);
        // without krb5.conf and user.keytab nothing is attempted
        Hadoop.inithadoopkerberos();
        // Because nothing was attempted, the process login is still not keytab based.
        assertFalse(UserGroupInformation.isLoginKeytabBased());

        copyInto(classes);
        try {
            Hadoop.inithadoopkerberos();
            assertTrue(UserGroupInformation.isLoginKeytabBased());
            assertEquals("user@" + realm, UserGroupInformation.getLoginUser().getUserName());
            assertTrue(UserGroupInformation.getLoginUser().hasKerberosCredentials());
            // already logged in from the keytab: a relogin
            Hadoop.authKerberos();
            // The relogin keeps the same principal rather than switching identity.
            assertEquals("user@" + realm, UserGroupInformation.getLoginUser().getUserName());
        }
        finally {
            new File(classes + "krb5.conf").delete();
            new File(classes + "user.keytab").delete();
        }
    }

    @Test
    @Order(2)
    void explicitFolderLogin(@TempDir Path dir) throws Exception {
        copyInto(dir.toString());
        System.setProperty("hadoopprincipal", "client@" + realm);
        // The same keytab now logs in a different principal, client, taken from the property just
        // set.
        Hadoop.initHadoopKerberosByPath(dir.toString() + "/");
        assertEquals("client@" + realm, UserGroupInformation.getLoginUser().getUserName());
        assertTrue(UserGroupInformation.isLoginKeytabBased());

        System.setProperty("hadoopprincipal", "nobody@" + realm);
        // A principal absent from the keytab makes the login fail, and the failure surfaces as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> Hadoop.initHadoopKerberosByPath(dir.toString() + "/"));
    }

    @Test
    @Order(3)
    void kafkaSaslPlugin() throws Exception {
        // sasl() reads krb5.conf and epoint.jaas.conf from the classpath
        File testClasses = new File(EpointKafkaHelper.class.getResource("/epoint.jaas.conf").toURI()).getParentFile();
        // krb5.conf goes into the test classpath root, while epoint.jaas.conf is already there;
        // finally deletes it again.
        File classpathKrb5 = new File(new File(KerberosTest.class.getResource("/").toURI()), "krb5.conf");
        Files.copy(krb5.toPath(), classpathKrb5.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The kafka host is handed the kdc's krb5.conf, keytab and realm, together with its own
        // port arguments.
        try (StubHost kafka = new StubHost("kafka", "9092", "8083", krb5.getPath(), keytab.getPath(), realm)) {
            String sasl = kafka.get("sasl");
            // createUserSasl takes the keytab as bytes. The next lines check that it writes them
            // to kerberos/client_<realm with dots turned into underscores>/user.keytab under the
            // classpath root, so a realm A.B gives client_A_B.
            EpointKafkaSASL fromBytes = EpointKafkaHelper.createUserSasl("client@" + realm,
                    Files.readAllBytes(keytab.toPath()));
            File written = new File(new File(KerberosTest.class.getResource("/").toURI()),
                    "kerberos/client_" + realm.replace(".", "_") + "/user.keytab");
            assertArrayEquals(Files.readAllBytes(keytab.toPath()), Files.readAllBytes(written.toPath()));

            try (EpointKafkaAdminClient admin = new EpointKafkaAdminClient(sasl, fromBytes)) {
                admin.create("secure", 1, 1);
                // Creation may finish after the call returns, so this polls up to 40 times at 250
                // ms, about 10 s, until the topic exists.
                for (int i = 0; i < 40 && !admin.exist("secure"); i++) {
                    Thread.sleep(250);
                }
            }
            try (EpointKafkaProducer producer = new EpointKafkaProducer(sasl, fromBytes)) {
                // Offset 0 confirms that this is the first record in the new single-partition
                // topic.
                assertEquals(0L, producer.sendSync("secure", "k", "over sasl").offset());
            }
            try (EpointKafkaTopicUtil topicUtil = new EpointKafkaTopicUtil(sasl, fromBytes)) {
                assertEquals("over sasl", topicUtil.getMessages("secure").get(0).value());
            }
            // A second SASL object is built from the keytab path rather than from bytes, so both
            // plug-in forms are exercised.
            EpointKafkaSASL fromPath = new EpointKafkaDefaultSASLPlugin("client@" + realm, keytab.getPath());
            try (EpointKafkaConsumer consumer = new EpointKafkaConsumer(sasl, "g-sasl", fromPath)) {
                // Reads partition 0 at offset 0 directly, under its own group g-sasl.
                ConsumerRecord<String, String> record = consumer.locationRecord("secure", 0, 0L);
                assertEquals("over sasl", record.value());
            }
            // testClasses was resolved from epoint.jaas.conf, so this checks that the resource
            // lives in a real folder.
            assertTrue(testClasses.isDirectory());
        }
        finally {
            // Deleting the copy keeps later tests from picking up this krb5.conf from the
            // classpath.
            classpathKrb5.delete();
        }
    }
}
