/*
 * Runs the Kafka helper classes against a single-broker stub host. One EpointKafkaTopicUtil,
 * created in start and closed in stop, serves topic creation, offset queries and resets, ACLs and
 * message reads for every test. Each test uses its own topic and group names. fill and waitTopic
 * prepare topics because creation completes asynchronously, and committed reads a group's offset
 * back through the same admin. The connect test works against the Kafka Connect REST address the
 * host also publishes.
 */
package com.quaralia.core.utils.hadoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.test.StubHost;

/**
 * The Kafka helpers and the Kafka Connect REST helper against the stubs/ kafka host.
 */
class KafkaTest
{
    private static StubHost host;

    private static String broker;

    private static EpointKafkaTopicUtil admin;

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("kafka");
        broker = host.get("bootstrap");
        // Built once from the host's bootstrap address and shared by all tests and helpers here.
        admin = new EpointKafkaTopicUtil(broker);
    }

    @AfterAll
    static void stop() {
        if (admin != null) {
            admin.close();
        }
        if (host != null) {
            host.close();
        }
    }

    /**
     * A topic of two partitions: records v0..v(n-1) in partition 0 with timestamps 1000, 2000, ...,
     * and w0, w1 in partition 1 with timestamps 20000, 21000. Such old timestamps are past the broker's
     * time retention, whose first check comes 30 s after it starts: the topic keeps its records for ever.
     */
    private static void fill(String topic, int n) throws Exception {
        admin.create(topic, 2, 1, Collections.singletonMap("retention.ms", "-1"));
        waitTopic(topic);
        try (EpointKafkaProducer producer = new EpointKafkaProducer(broker)) {
            for (int i = 0; i < 2; i++) {
                // Partition 1 gets w0 and w1 at 20000 and 21000; each get() waits, so offsets
                // follow loop order.
                producer.getProducer().send(new org.apache.kafka.clients.producer.ProducerRecord<String, String>(topic,
                        1, 20000L + 1000L * i, "w" + i, "w" + i)).get();
            }
            for (int i = 0; i < n; i++) {
                // Record i goes to partition 0 at offset i with timestamp 1000*(i+1), e.g. v3 is
                // at offset 3 with timestamp 4000.
                producer.getProducer().send(new org.apache.kafka.clients.producer.ProducerRecord<String, String>(topic,
                        0, 1000L * (i + 1), "k" + i, "v" + i)).get();
            }
        }
    }

    private static void waitTopic(String topic) throws Exception {
        // Polls up to 40 times at 250 ms, about 10 s, and returns without error even if the topic
        // never shows up.
        for (int i = 0; i < 40 && !admin.exist(topic); i++) {
            Thread.sleep(250);
        }
    }

    private static long committed(String group, TopicPartition tp) throws Exception {
        return admin.consumerGroupOffsets(group, Collections.singletonList(tp)).get(tp);
    }

    @Test
    void helperProperties() {
        Properties given = new Properties();
        given.put("bootstrap.servers", "other:1");
        given.put("value.serializer", "my.Serializer");
        // The bootstrap argument overrides the given one, a given value.serializer is kept, and
        // the missing key.serializer gets the String serializer.
        Properties props = EpointKafkaHelper.initProducerProperties("b:9092", given);
        assertEquals("b:9092", props.get("bootstrap.servers"));
        assertEquals("my.Serializer", props.get("value.serializer"));
        assertEquals("org.apache.kafka.common.serialization.StringSerializer", props.get("key.serializer"));
        given = new Properties();
        given.put("group.id", "mine");
        // The group argument wins over a group.id in the given properties.
        props = EpointKafkaHelper.initConsumerProperties("b:9092", "g1", given);
        assertEquals("g1", props.get("group.id"));
        assertEquals("org.apache.kafka.common.serialization.StringDeserializer", props.get("value.deserializer"));
    }

    @Test
    void producerSends() throws Exception {
        String topic = "produce";
        admin.create(topic, 3, 1);
        waitTopic(topic);
        CompletableFuture<RecordMetadata> called = new CompletableFuture<RecordMetadata>();
        try (EpointKafkaProducer producer = new EpointKafkaProducer(broker)) {
            // An explicit partition is honoured; the callback at 313 completes a future checked
            // after the producer is closed.
            assertEquals(2, producer.send(topic, 2, "a", "1").get().partition());
            assertEquals(1, producer.send(topic, 1, "b", "2", (m, e) -> called.complete(m)).get().partition());
            // Calls without a partition and with a null callback must still succeed.
            producer.send(topic, "c", "3").get();
            producer.send(topic, "d", "4", null).get();
            assertEquals(0, producer.sendSync(topic, 0, "e", "5").partition());
            producer.sendSync(topic, "f", "6");
        }
        assertEquals(1, called.get(10, TimeUnit.SECONDS).partition());
        List<ConsumerRecord<String, String>> all = admin.getMessages(topic);
        assertEquals(6, all.size());
        // Collecting to a map by key works because keys a to f are unique.
        Map<String, Integer> partitionByKey = all.stream().collect(Collectors.toMap(ConsumerRecord::key,
                ConsumerRecord::partition));
        assertEquals(2, partitionByKey.get("a"));
        assertEquals(0, partitionByKey.get("e"));
        // 6 is the total of records across the three partitions, not the end of a single
        // partition.
        assertEquals(6L, admin.topicEndOffset(topic));
    }

    @Test
    void consumerOffsetsAndResets() throws Exception {
        String topic = "consume";
        fill(topic, 10);
        TopicPartition tp = new TopicPartition(topic, 0);
        try (EpointKafkaConsumer consumer = new EpointKafkaConsumer(broker, "g-consume")) {
            assertEquals(0L, consumer.beginningOffsets(Collections.singletonList(tp)).get(tp));
            assertEquals(10L, consumer.endOffsets(Collections.singletonList(tp)).get(tp));
            assertEquals("v4", consumer.locationRecord(topic, 0, 4L).value());
            // Offset -1 and the end offset 10, where no record exists, both give the last record
            // v9.
            assertEquals("v9", consumer.locationRecord(topic, 0, -1L).value());
            assertEquals("v9", consumer.locationRecord(topic, 0, 10L).value());
            // Timestamp 3500 finds the first record at or after it: v3 with timestamp 4000.
            assertEquals("v3", consumer.timestampRecord(topic, 0, 3500L).value());
            // -1 commits the end offset 10, and 15 beyond the end is also brought back to 10.
            consumer.reset(Collections.singletonMap(tp, -1L));
            assertEquals(10L, committed("g-consume", tp));
            consumer.reset(Collections.singletonMap(tp, 4L));
            assertEquals(4L, committed("g-consume", tp));
            consumer.reset(Collections.singletonMap(tp, 15L));
            assertEquals(10L, committed("g-consume", tp));
            // The first record at or after 6000 is v5 at offset 5.
            consumer.resetByTimestamp(Collections.singletonMap(tp, 6000L));
            assertEquals(5L, committed("g-consume", tp));
            // no record at or after the timestamp: no record, and the reset goes to the end
            assertNull(consumer.timestampRecord(topic, 0, 99000L));
            consumer.resetByTimestamp(Collections.singletonMap(tp, 99000L));
            assertEquals(10L, committed("g-consume", tp));
        }
    }

    @Test
    void adminTopics() throws Exception {
        assertEquals(1, admin.getBrokerNums());
        admin.test();
        // An unreachable host makes test() throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> new EpointKafkaAdminClient("no-such-host.invalid:9092").test());

        admin.create("admin-a", 1, 1, Collections.singletonMap("retention.ms", "60000"));
        admin.create("admin-b", 1, 1);
        waitTopic("admin-a");
        waitTopic("admin-b");
        // Replication factor 2 cannot be met by the single broker, so create throws.
        assertThrows(RuntimeException.class, () -> admin.create("admin-c", 1, 2));
        assertTrue(admin.exist("admin-a"));
        assertTrue(admin.list().containsAll(Arrays.asList("admin-a", "admin-b")));
        assertEquals("60000", config("admin-a", "retention.ms"));

        Map<String, String> upsert = new HashMap<String, String>();
        upsert.put("cleanup.policy", "compact");
        // The map adds cleanup.policy and the list removes the retention.ms override, which then
        // reads as the broker default of 604800000 ms, seven days.
        admin.update("admin-a", upsert, Collections.singletonList("retention.ms"));
        assertEquals("compact", config("admin-a", "cleanup.policy"));
        assertEquals("604800000", config("admin-a", "retention.ms"));

        // Grows the topic from 1 to 3 partitions in total, ids 0 to 2.
        admin.addPartitions("admin-b", 3);
        assertEquals(Arrays.asList(0, 1, 2), admin.partitions("admin-b"));
        assertEquals(3, admin.describe("admin-b").partitions().size());
        assertEquals(3, admin.topicPartitions("admin-b").size());

        admin.delete("admin-b");
        // Deleting an unknown topic surfaces the admin client's ExecutionException unwrapped,
        // while deletion of an existing topic completes asynchronously, hence the 5 s poll below.
        assertThrows(ExecutionException.class, () -> admin.delete("admin-missing"));
        for (int i = 0; i < 20 && admin.exist("admin-b"); i++) {
            Thread.sleep(250);
        }
        assertFalse(admin.exist("admin-b"));
    }

    /**
     * Reads one config value of a topic straight from the AdminClient, waiting at most 30 s.
     */
    private static String config(String topic, String name) throws Exception {
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        return admin.getAdminClient().describeConfigs(Collections.singletonList(resource)).all()
                .get(30, TimeUnit.SECONDS).get(resource).get(name).value();
    }

    @Test
    void adminGroupsOffsetsAndTimestamps() throws Exception {
        String topic = "offsets";
        fill(topic, 10);
        TopicPartition p0 = new TopicPartition(topic, 0);
        TopicPartition p1 = new TopicPartition(topic, 1);
        assertEquals(0L, admin.beginOffsets(topic, Arrays.asList(0, 1)).get(p0));
        assertEquals(10L, admin.endOffsets(topic, Arrays.asList(0, 1)).get(p0));
        assertEquals(2L, admin.endOffset(topic, 1));
        assertEquals(0L, admin.beginOffset(topic, 0));

        admin.resetOffset("g-admin", topic, 0, 3L);
        assertEquals(3L, admin.consumerGroupOffsets("g-admin", topic, Arrays.asList(0)).get(p0));
        // -1 commits each partition's end: 10 for partition 0 and 2 for partition 1.
        admin.resetOffset("g-admin", Arrays.asList(p0, p1), -1L);
        assertEquals(10L, committed("g-admin", p0));
        admin.resetOffset("g-admin", Collections.singletonMap(p0, 7L));
        // 9 is the sum over partitions: 7 for partition 0 plus 2 for partition 1.
        assertEquals(9L, admin.consumerGroupTopicOffset("g-admin", topic));
        // The first record at or after 2000 is v1 at offset 1; for 9000 it is v8 at 8 and for 5000
        // it is v4 at 4.
        admin.resetOffsetByTimestamp("g-admin", topic, 0, 2000L);
        assertEquals(1L, committed("g-admin", p0));
        admin.resetOffsetByTimestamp("g-admin", Arrays.asList(p0), 9000L);
        assertEquals(8L, committed("g-admin", p0));
        admin.resetOffsetByTimestamp("g-admin", Collections.singletonMap(p0, 5000L));
        assertEquals(4L, committed("g-admin", p0));
        admin.resetLastOffset("g-admin", topic);
        assertEquals(10L, committed("g-admin", p0));
        // 3000 gives offset 2 in partition 0, and 0 in partition 1 because all its timestamps,
        // from 20000, are at or after 3000.
        admin.resetLastOffsetByTimestamp("g-admin", topic, 3000L);
        assertEquals(2L, committed("g-admin", p0));
        assertEquals(0L, committed("g-admin", p1));

        assertEquals("v2", admin.locationRecord(topic, 0, 2L).value());
        // 6500 finds v6, whose timestamp is 7000.
        assertEquals("v6", admin.timestampRecord(topic, 0, 6500L).value());
        assertEquals(10000L, admin.lastTimestamp(topic, 0));
        assertEquals(10000L, admin.lastTimestamp(Arrays.asList(p0)).get(p0));
        assertEquals(3000L, admin.offsetTimestamps(Arrays.asList(p0), 2L).get(p0));
        // 21000 is w1's timestamp, the largest in the topic.
        assertEquals(21000L, admin.topicLastTimestamp(topic));
        // 21000 is expected even though partition 0's record at offset 5 has timestamp 6000 and
        // partition 1 ends at offset 2.
        assertEquals(21000L, admin.topicOffsetTimestamp(topic, 5L));
        // 12 is the 10 records of partition 0 plus the 2 of partition 1.
        assertEquals(12, admin.getMessages(topic).size());

        // a group with a live member
        Properties props = EpointKafkaHelper.initConsumerProperties(broker, "g-live");
        try (KafkaConsumer<String, String> live = new KafkaConsumer<String, String>(props)) {
            live.subscribe(Collections.singletonList(topic));
            // Polls up to 30 times at 500 ms until the group has an assignment, so it is a live
            // member when the groups are listed.
            for (int i = 0; i < 30 && live.assignment().isEmpty(); i++) {
                live.poll(Duration.ofMillis(500));
            }
            assertTrue(admin.consumerGroups().containsAll(Arrays.asList("g-live", "g-admin")));
            // g-admin has committed offsets on this topic but no members, and the expected list
            // holds only g-live.
            assertEquals(Collections.singletonList("g-live"), admin.consumerGroups(topic));
        }
    }

    @Test
    void emptyPartitionIsSkipped() throws Exception {
        String topic = "gaps";
        // Partition 2 stays empty; the checks show it does not disturb the topic-wide results.
        admin.create(topic, 3, 1, Collections.singletonMap("retention.ms", "-1"));
        waitTopic(topic);
        try (EpointKafkaProducer producer = new EpointKafkaProducer(broker)) {
            for (int p = 0; p < 2; p++) {
                producer.getProducer().send(new org.apache.kafka.clients.producer.ProducerRecord<String, String>(topic,
                        p, 5000L + 1000L * p, "k" + p, "v" + p)).get();
            }
        }
        // 6000 is the record in partition 1, the latest timestamp in the topic.
        assertEquals(6000L, admin.topicLastTimestamp(topic));
        admin.resetLastOffset("g-gaps", topic);
        // Partition 1 is committed at its end offset 1.
        assertEquals(1L, committed("g-gaps", new TopicPartition(topic, 1)));
    }

    /**
     * The topic util's main runs against kafka-broker.example:9092 and topic superz: .ci/run maps
     * that name to this machine in /etc/hosts, and the kafka host listens on 9092.
     */
    @Test
    void topicUtilMain() throws Exception {
        admin.create("superz", 2, 1);
        waitTopic("superz");
        try (EpointKafkaProducer producer = new EpointKafkaProducer(broker)) {
            for (int i = 0; i < 30; i++) {
                // 30 records alternate between partitions, 15 each, which is the end offset the
                // output must show.
                producer.sendSync("superz", i % 2, "k" + i, "v" + i);
            }
        }
        // the group whose offsets the main prints has consumed 5 records of each partition
        admin.resetOffset("epoint_yjzx_manager", admin.topicPartitions("superz"), 5L);
        // Captures standard output in UTF-8 and restores it in finally, even if main throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            EpointKafkaTopicUtil.main(new String[0]);
        }
        finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // Expected lines: the topic's partitions [0, 1], partition 1 with begin offset 0 and end
        // 15, its current offset 5 from the reset above, and a success message.
        assertTrue(text.contains("主题[superz]的分区：[0, 1]"), text);
        assertTrue(text.contains("主题[superz]的分区[1]的最开始位移:[0],最后的位移:[15]"), text);
        assertTrue(text.contains("主题[superz]的分区[1]的当前偏移量：[5]"), text);
        assertTrue(text.contains("操作成功"), text);
    }

    @Test
    void acls() throws Exception {
        admin.createProducerAcl("acl-topic", "alice");
        admin.createConsumerAcl("acl-topic", "acl-group", "bob");
        List<String> acls = aclList();
        // The producer ACL grants WRITE and DESCRIBE and the consumer ACL READ and DESCRIBE, each
        // for the given user on host "*".
        assertTrue(acls.containsAll(Arrays.asList("acl-topic alice * WRITE", "acl-topic alice * DESCRIBE",
                "acl-topic bob * READ", "acl-topic bob * DESCRIBE")), acls.toString());
        admin.deleteProducerAcl("acl-topic", "alice");
        admin.deleteConsumerAcl("acl-topic", "acl-group", "bob");
        // After both deletes no topic ACL is listed.
        assertEquals(Collections.emptyList(), aclList());
    }

    private static List<String> aclList() throws Exception {
        // Waits ten times 300 ms, 3 s in all, before listing.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300); // ACL changes reach the authorizer through the metadata log
        }
        return admin.listTopicAcl().stream()
                .map(a -> a.getTopic() + " " + a.getUser() + " " + a.getHost() + " " + a.getOperation())
                .collect(Collectors.toList());
    }

    @Test
    void connectRestApi(@TempDir Path dir) throws Exception {
        // Base address of the Connect REST endpoint published by the stub host.
        EpointKafkaConnectorRestApiUtil rest = new EpointKafkaConnectorRestApiUtil(host.get("connect"));
        Path source = dir.resolve("source.txt");
        Files.write(source, "line1\nline2\n".getBytes(StandardCharsets.UTF_8));
        admin.create("connect-topic", 1, 1);
        waitTopic("connect-topic");
        JSONObject config = new JSONObject();
        config.put("connector.class", "org.apache.kafka.connect.file.FileStreamSourceConnector");
        config.put("file", source.toString());
        config.put("topic", "connect-topic");
        config.put("tasks.max", "1");
        JSONObject create = new JSONObject();
        create.put("name", "file-src");
        create.put("config", config);

        // Each helper call returns JSON with a "code" and a "result" field, read by code and
        // result below.
        assertEquals(200, code(rest.createConnector("file-src", create)));
        assertEquals("[\"file-src\"]", result(rest.getConnectors()));
        assertEquals("file-src", JSON.parseObject(result(rest.getConnector("file-src"))).getString("name"));
        assertEquals(source.toString(), JSON.parseObject(result(rest.getConnectorConfig("file-src"))).getString("file"));
        // The file source publishes each line as one record; waits until both arrive.
        List<String> values = waitMessages("connect-topic", 2);
        assertEquals(Arrays.asList("line1", "line2"), values);

        // Updating the config moves the connector to another topic; it must return to RUNNING
        // before its tasks are queried.
        config.put("topic", "connect-topic2");
        assertEquals(200, code(rest.updateConnectorConfig("file-src", config)));
        assertEquals("connect-topic2", JSON.parseObject(result(rest.getConnectorConfig("file-src"))).getString("topic"));
        assertTrue(result(rest.getConnectorStatus("file-src")).contains("\"connector\""));
        waitState(rest, "RUNNING");
        assertEquals("file-src", JSON.parseArray(result(rest.getConnectorTasks("file-src"))).getJSONObject(0)
                .getJSONObject("id").getString("connector"));
        assertEquals(0, JSON.parseObject(result(rest.getConnectorTaskStatus("file-src", "0"))).getIntValue("id"));
        assertEquals(200, code(rest.pauseConnector("file-src")));
        waitState(rest, "PAUSED");
        assertEquals(200, code(rest.resumeConnector("file-src")));
        waitState(rest, "RUNNING");
        assertEquals(200, code(rest.restartConnector("file-src")));
        assertEquals(200, code(rest.restartConnectorTask("file-src", "0")));
        assertEquals(200, code(rest.deleteConnector("file-src")));
        assertEquals(404, code(rest.getConnector("file-src")));
        // A port nothing listens on gives code 400 in the response instead of an exception.
        assertEquals(400, code(new EpointKafkaConnectorRestApiUtil("http://localhost:1").getConnectors()));
    }

    private static int code(String response) {
        return JSON.parseObject(response).getIntValue("code");
    }

    private static String result(String response) {
        return JSON.parseObject(response).getString("result");
    }

    /**
     * Polls the connector state up to 60 times at 500 ms, about 30 s; now starts empty so at least
     * one poll happens, and the final assertion fails if the state was never reached.
     */
    private static void waitState(EpointKafkaConnectorRestApiUtil rest, String state) throws InterruptedException {
        String now = "";
        for (int i = 0; i < 60 && !state.equals(now); i++) {
            Thread.sleep(500);
            now = JSON.parseObject(result(rest.getConnectorStatus("file-src"))).getJSONObject("connector")
                    .getString("state");
        }
        assertEquals(state, now);
    }

    /**
     * Polls up to 60 times at 500 ms and returns the last list read even if it is still short; the
     * caller's assertion catches that.
     */
    private static List<String> waitMessages(String topic, int n) throws Exception {
        List<String> values = Collections.emptyList();
        for (int i = 0; i < 60 && values.size() < n; i++) {
            Thread.sleep(500);
            values = admin.getMessages(topic).stream().map(ConsumerRecord::value).collect(Collectors.toList());
        }
        return values;
    }
}
