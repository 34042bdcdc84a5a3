/*
 * Wraps a Kafka AdminClient for one cluster and adds topic, consumer-group, offset, record-lookup
 * and ACL operations on top of it. Each constructor builds the single AdminClient that the
 * metadata and ACL methods share, and close() releases it. Offset, reset and record lookups do not
 * use it: each call opens a short-lived EpointKafkaConsumer with the same broker list and SASL
 * object and closes it before returning. Most admin calls block on their futures for at most the
 * shared timeout in seconds. Overloads taking a topic with partition numbers or a single partition
 * build TopicPartition keys and delegate to the map- or list-based variant.
 */
package com.quaralia.core.utils.hadoop;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.MemberAssignment;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

/**
 * @ClassName: EpointKafkaAdminClient
 *
 */
public class EpointKafkaAdminClient implements Closeable {

    /**
     * Group id for the temporary consumers that only read offsets or records, so those lookups run
     * under this group rather than a caller's group.
     */
    protected static final String EPOINT_MANAGER_GROUPID = "epoint_yjzx_manager";

    /**
     * Format for Kafka ACL principals; for example user "app1" becomes "User:app1".
     */
    protected static final String PRINCIPAL_TEMP = "User:%s";

    /**
     * Wildcard host used by the ACL overloads without a host argument.
     */
    protected static final String DEFAULT_HOST = "*";

    /**
     * Seconds each blocking admin call waits on its future. It is static and not final, so
     * changing it affects every instance.
     */
    protected static long timeout=30L;
    
    private String brokerServers;

    /**
     * Created once in the constructor and shared by all admin operations until close().
     */
    private AdminClient adminClient = null;

    /**
     * Stays null for clusters without SASL; the same object is handed to every producer and
     * consumer this class opens.
     */
    protected EpointKafkaSASL epointSasl = null;

    /**
     * @Description: 构造函数,不带SASL认证
     * @param brokerServers
     */
    public EpointKafkaAdminClient(String brokerServers) {
        // Only the bootstrap address is set, so every other AdminClient setting keeps its library
        // default.
        this.brokerServers = brokerServers;
        final Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, brokerServers);
        adminClient = AdminClient.create(props);
    }

    /**
     * @Description: 构造函数， 支持SASL认证
     * @param brokerServers
     * @param epointSasl
     */
    public EpointKafkaAdminClient(String brokerServers, EpointKafkaSASL epointSasl) {
        this.brokerServers = brokerServers;
        final Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, brokerServers);
        // A null SASL argument gives the same client as the one-argument constructor.
        if (null != epointSasl) {
            this.epointSasl = epointSasl;
            // Passed the properties before the client is created, so whatever it sets on them
            // takes effect in the AdminClient.
            epointSasl.sasl(props);
        }
        adminClient = AdminClient.create(props);
    }

    /**
     * @Description: 获取 kafka原生 AdminClient对象
     * @return
     */
    public AdminClient getAdminClient() {
        return adminClient;
    }

    public String getBrokerServers() {
        return brokerServers;
    }

    /**
     * @Description: 关闭 客户端
     */
    @Override
    public void close() {
        // Guards against a null client so close() can be called safely from try-with-resources.
        if (null != adminClient) {
            adminClient.close();
        }
    }

    /**
     * @Description: 测试 客户端和目标集群连接
     * @throws Exception
     */
    public void test() throws Exception {
        // Checks reachability by opening and closing a producer with the same broker list and SASL
        // settings rather than through the admin client.
        try {
            if (null == epointSasl) {
                new EpointKafkaProducer(brokerServers).close();
            } else {
                new EpointKafkaProducer(brokerServers, epointSasl).close();
            }
        } catch (Exception e) {
            // Any failure while creating or closing the producer is reported as one
            // RuntimeException naming the broker address.
            throw new RuntimeException(String.format("broker地址:[%s]连接失败", brokerServers));
        }
    }

    /**
     * @Description: 将topic和partition 转为 TopicPartition
     * @param topic
     * @param partitions
     * @return
     */
    private List<TopicPartition> convertTopicPartitions(String topic, List<Integer> partitions) {
        // Keeps the input order; for topic "t" and partitions [0, 2] the result is [t-0, t-2].
        List<TopicPartition> tps = new ArrayList<>();
        for (Integer partition : partitions) {
            final TopicPartition tp = new TopicPartition(topic, partition);
            tps.add(tp);
        }
        return tps;
    }

    /**
     * @Description: 获取当前集群可用的 节点数
     * @return
     * @throws Exception
     */
    public Integer getBrokerNums() throws Exception {
        // Counts the nodes the cluster reports at describe time, which create() uses as the upper
        // bound for replication.
        return adminClient.describeCluster().nodes().get(timeout, TimeUnit.SECONDS).size();
    }

    /**
     * @Description: 创建topic， 可以对topic设置一些属性
     * @param topic
     * @param partitions
     * @param replication
     * @param configs
     * @throws Exception
     */
    public void create(String topic, int partitions, int replication, Map<String, String> configs) throws Exception {
        // Fails before sending any request when the replication factor exceeds the live broker
        // count; for example replication 3 on a 2-node cluster throws here.
        if (replication > getBrokerNums()) {
            throw new RuntimeException("副本系数不能大于broker节点数量");
        }
        final short replication_short = (short) replication;
        final NewTopic newTopic = new NewTopic(topic, partitions, replication_short);
        // Topic configs are attached only when the map is non-empty, so null or an empty map
        // creates the topic with broker defaults.
        if (null != configs && configs.size() > 0) {
            newTopic.configs(configs);
        }
        final CreateTopicsResult result = adminClient.createTopics(Arrays.asList(newTopic));
        // Blocks until the broker confirms creation or the timeout expires; failures such as an
        // existing topic surface here as an exception.
        result.all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 创建topic
     * @param topic
     * @param partitions
     * @param replication
     * @throws Exception
     */
    public void create(String topic, int partitions, int replication) throws Exception {
        create(topic, partitions, replication, null);
    }

    /**
     * @Description: 删除topic
     * @param topic
     * @throws Exception
     */
    public void delete(String topic) throws Exception {
        // Waits for the deletion result with no timeout argument, unlike the other admin calls in
        // this class.
        adminClient.deleteTopics(Arrays.asList(topic)).all().get();
    }

    /**
     * @Description: 修改topic属性
     * @param topic
     * @param upsertProperties
     * @param deleteProperties
     * @throws Exception
     */
    public void update(String topic, Map<String, String> upsertProperties, List<String> deleteProperties)
            throws Exception {
        // SET operations are added first, then DELETE operations; for upserts {retention.ms=1000}
        // and deletes [cleanup.policy] the list holds two operations in that order.
        List<AlterConfigOp> alterConfigOps = new ArrayList<>();
        // 更新属性
        if (null != upsertProperties && upsertProperties.size() > 0) {
            for (Entry<String, String> property : upsertProperties.entrySet()) {
                final ConfigEntry configEntry = new ConfigEntry(property.getKey(), property.getValue());
                final AlterConfigOp alterConfigOp = new AlterConfigOp(configEntry, AlterConfigOp.OpType.SET);
                alterConfigOps.add(alterConfigOp);
            }
        }
        // 删除属性
        if (null != deleteProperties && deleteProperties.size() > 0) {
            for (String deleteProperty : deleteProperties) {
                // A DELETE operation needs only the config name, so the value is null.
                final ConfigEntry configEntry = new ConfigEntry(deleteProperty, null);
                final AlterConfigOp alterConfigOp = new AlterConfigOp(configEntry, AlterConfigOp.OpType.DELETE);
                alterConfigOps.add(alterConfigOp);
            }
        }
        update(topic, alterConfigOps);
    }

    /**
     * @Description: 修改topic属性
     * @param topic
     * @param alterConfigOps
     * @throws Exception
     */
    public void update(String topic, List<AlterConfigOp> alterConfigOps) throws Exception {
        // All operations are sent as one incremental alteration of the topic resource, so configs
        // not named in the list keep their current values.
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        Map<ConfigResource, Collection<AlterConfigOp>> configs = new HashMap<>();
        configs.put(resource, alterConfigOps);
        adminClient.incrementalAlterConfigs(configs).all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 获取topic列表
     * @return
     * @throws Exception
     */
    public Set<String> list() throws Exception {
        // Uses default listing options, under which Kafka leaves out internal topics.
        final ListTopicsResult listTopicsResult = adminClient.listTopics();
        return listTopicsResult.names().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 判断topic是否存在
     * @param topic
     * @return
     * @throws Exception
     */
    public boolean exist(String topic) throws Exception {
        // Fetches the full topic list on every call and checks membership locally.
        Set<String> topics = list();
        return topics.contains(topic);
    }

    /**
     * @Description: 查看topic 详细描述
     * @param topic
     * @return
     * @throws Exception
     */
    public TopicDescription describe(String topic) throws Exception {
        // The result map is keyed by topic name, so the single requested topic is read back by the
        // same name.
        return adminClient.describeTopics(Arrays.asList(topic)).all().get(timeout,
                TimeUnit.SECONDS).get(topic);
    }

    /**
     * @Description: 查看topic分区列表
     * @param topic
     * @return
     * @throws Exception
     */
    public List<Integer> partitions(String topic) throws Exception {
        // Partition numbers come back in the order the topic description lists them.
        final List<TopicPartitionInfo> partitionInfos = describe(topic).partitions();
        List<Integer> result = new ArrayList<>();
        for (TopicPartitionInfo partitionInfo : partitionInfos) {
            result.add(partitionInfo.partition());
        }
        return result;
    }

    /**
     * @Description: 查看topic分区列表
     * @param topic
     * @return
     * @throws Exception
     */
    public List<TopicPartition> topicPartitions(String topic) throws Exception {
        final List<TopicPartitionInfo> partitionInfos = describe(topic).partitions();
        List<TopicPartition> result = new ArrayList<>();
        for (TopicPartitionInfo partitionInfo : partitionInfos) {
            result.add(new TopicPartition(topic, partitionInfo.partition()));
        }
        return result;
    }

    /**
     * @Description: 对 topic增加分区
     * @param topic
     * @param numPartitions 分区总数
     * @throws Exception
     */
    public void addPartitions(String topic, Integer numPartitions) throws Exception {
        // numPartitions is the new total, not an increment: a topic with 3 partitions and
        // numPartitions 5 gains partitions 3 and 4.
        final NewPartitions newPartitions = NewPartitions.increaseTo(numPartitions);
        // Capacity 1 with load factor 1 holds the single entry without resizing.
        final Map<String, NewPartitions> map = new HashMap<>(1, 1);
        map.put(topic, newPartitions);
        adminClient.createPartitions(map).all().get(timeout, TimeUnit.SECONDS);
    }

    // group相关
    /**
     * @Description: 查看所有可用的 group
     * @return
     * @throws Exception
     */
    public List<String> consumerGroups() throws Exception {
        // valid() keeps only the listings that did not fail, so groups from brokers that returned
        // errors are omitted.
        return adminClient.listConsumerGroups().valid().get(timeout, TimeUnit.SECONDS).stream()
                .map(ConsumerGroupListing::groupId).collect(Collectors.toList());
    }

    /**
     * @Description: 查看订阅topic被消费的 group列表
     * @param topic
     * @return
     * @throws Exception
     */
    public List<String> consumerGroups(String topic) throws Exception {
        // Describes every valid group in one request and then filters locally.
        List<String> allGroups = consumerGroups();
        Map<String, ConsumerGroupDescription> allGroupDetails = adminClient.describeConsumerGroups(allGroups).all()
                .get(timeout, TimeUnit.SECONDS);
        final List<String> filteredGroups = new ArrayList<>();
        allGroupDetails.entrySet().forEach(entry -> {
            String groupId = entry.getKey();
            ConsumerGroupDescription description = entry.getValue();
            // A group matches when any current member is assigned at least one partition of the
            // topic; a group with no active members is not returned even if it has stored offsets
            // for the topic.
            boolean topicSubscribed = description.members().stream().map(MemberDescription::assignment)
                    .map(MemberAssignment::topicPartitions)
                    .map(topicPartitions -> topicPartitions.stream()
                            .map(org.apache.kafka.common.TopicPartition::topic).collect(Collectors.toSet()))
                    .anyMatch(topics -> topics.contains(topic));
            if (topicSubscribed) {
                filteredGroups.add(groupId);
            }
        });

        return filteredGroups;
    }

    /**
     * @Description: 查看topic 各分区 开始offset
     * @param topic
     * @param partitions 指定多个分区
     * @return
     */
    public Map<TopicPartition, Long> beginOffsets(String topic, List<Integer> partitions) {
        List<TopicPartition> tps = convertTopicPartitions(topic, partitions);
        return beginOffsets(tps);
    }

    /**
     * @Description: 查看 topicPartitions 各分区 开始offset
     * @param topicPartitions
     * @return
     */
    public Map<TopicPartition, Long> beginOffsets(List<TopicPartition> topicPartitions) {
        // A temporary consumer under the manager group id is opened per call and closed by
        // try-with-resources after the offsets are read.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers,
                EPOINT_MANAGER_GROUPID, epointSasl)) {
            return epointConsumer.beginningOffsets(topicPartitions);
        }
    }

    /**
     * @Description: 查看topic 分区末尾 offset
     * @param topic
     * @param partitions
     * @return
     */
    public Map<TopicPartition, Long> endOffsets(String topic, List<Integer> partitions) {
        List<TopicPartition> tps = convertTopicPartitions(topic, partitions);
        return endOffsets(tps);
    }

    /**
     * @Description: 查看topicPartitions 分区末尾 offset
     * @param topicPartitions
     * @return
     */
    public Map<TopicPartition, Long> endOffsets(List<TopicPartition> topicPartitions) {
        // Same temporary-consumer pattern as beginOffsets; the returned map is built before the
        // consumer is closed.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers,
                EPOINT_MANAGER_GROUPID, epointSasl)) {
            return epointConsumer.endOffsets(topicPartitions);
        }
    }

    /**
     * @Description: 查看消费组在topic 分区消费 offset
     * @param groupId
     * @param topic
     * @param partitions
     * @return
     * @throws Exception
     */
    public Map<TopicPartition, Long> consumerGroupOffsets(String groupId, String topic, List<Integer> partitions)
            throws Exception {
        List<TopicPartition> tps = convertTopicPartitions(topic, partitions);
        return consumerGroupOffsets(groupId, tps);
    }

    /**
     * @Description: 查看消费组在multiTopic 分区消费 offset
     * @param groupId
     * @param topicPartitions
     * @return
     * @throws Exception
     */
    public Map<TopicPartition, Long> consumerGroupOffsets(String groupId, List<TopicPartition> topicPartitions)
            throws Exception {
        // Restricting the options to the given partitions limits the reply to those partitions
        // instead of every partition the group has offsets for.
        ListConsumerGroupOffsetsOptions consumerGroupOffsetsOptions = new ListConsumerGroupOffsetsOptions();
        consumerGroupOffsetsOptions.topicPartitions(topicPartitions);
        ListConsumerGroupOffsetsResult listConsumerGroupOffsets = adminClient.listConsumerGroupOffsets(groupId,
                consumerGroupOffsetsOptions);
        Map<TopicPartition, OffsetAndMetadata> offsets = listConsumerGroupOffsets.partitionsToOffsetAndMetadata().get(
                timeout, TimeUnit.SECONDS);
        Map<TopicPartition, Long> consumerOffsets = new HashMap<>();
        // Keeps only the numeric offset from each entry and drops the commit metadata.
        for (Entry<TopicPartition, OffsetAndMetadata> entry : offsets.entrySet()) {
            consumerOffsets.put(entry.getKey(), entry.getValue().offset());
        }
        return consumerOffsets;
    }

    /**
     * @Description: 重置 消费组 在topic 指定分区的offset
     * @param groupId
     * @param topic
     * @param partition
     * @param offset
     */
    public void resetOffset(String groupId, String topic, Integer partition, Long offset) {
        // Wraps the single partition in a one-entry map so all reset variants end in the same
        // method.
        TopicPartition tp = new TopicPartition(topic, partition);
        resetOffset(groupId, Collections.singletonMap(tp, offset));
    }

    /**
     * @Description: 重置 消费组 在多个topicPartition 分区的offset
     * @param groupId
     * @param topicPartitions
     * @param offset
     */
    public void resetOffset(String groupId, List<TopicPartition> topicPartitions, Long offset) {
        final Map<TopicPartition, Long> topicPartitionOffsets = new HashMap<>();
        // Every partition gets the same target offset; duplicate partitions in the list collapse
        // into one map key.
        for (TopicPartition topicPartition : topicPartitions) {
            topicPartitionOffsets.put(topicPartition, offset);
        }
        resetOffset(groupId, topicPartitionOffsets);
    }

    /**
     * @Description: 重置 消费组 在多个topicPartition 分区指定的offset
     * @param groupId
     * @param topicPartitionOffsets
     */
    public void resetOffset(String groupId, Map<TopicPartition, Long> topicPartitionOffsets) {
        // The consumer is opened with the caller's group id rather than the manager group, so the
        // reset acts under that group.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers, groupId, epointSasl)) {
            epointConsumer.reset(topicPartitionOffsets);
        }
    }

    /**
     * @Description: 基于时间戳 重置消费offset
     * @param groupId
     * @param topic
     * @param partition
     * @param timestamp
     */
    public void resetOffsetByTimestamp(String groupId, String topic, Integer partition, Long timestamp) {
        TopicPartition tp = new TopicPartition(topic, partition);
        resetOffsetByTimestamp(groupId, Collections.singletonMap(tp, timestamp));
    }

    /**
     * @Description: 基于时间戳 重置消费offset
     * @param groupId
     * @param topicPartitions
     * @param timestamp
     */
    public void resetOffsetByTimestamp(String groupId, List<TopicPartition> topicPartitions, Long timestamp) {
        final Map<TopicPartition, Long> topicPartitionTimestamps = new HashMap<>();
        // Every listed partition gets the same timestamp; duplicates collapse into one map entry.
        for (TopicPartition topicPartition : topicPartitions) {
            topicPartitionTimestamps.put(topicPartition, timestamp);
        }
        resetOffsetByTimestamp(groupId, topicPartitionTimestamps);
    }

    /**
     * @Description: 基于时间戳 重置消费offset
     * @param groupId
     * @param topicPartitionTimestamps
     */
    public void resetOffsetByTimestamp(String groupId, Map<TopicPartition, Long> topicPartitionTimestamps) {
        // Same per-call consumer under the caller's group id as resetOffset, with the timestamps
        // handed to the consumer unchanged.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers, groupId, epointSasl)) {
            epointConsumer.resetByTimestamp(topicPartitionTimestamps);
        }
    }

    // 游标相关

    /**
     * @Description: 查看当前游标位置 record
     * @param topic
     * @param partition
     * @param offset
     * @return
     */
    public ConsumerRecord<String, String> locationRecord(String topic, Integer partition, Long offset) {
        // Reads under the manager group id, so looking up a record leaves the offsets of
        // application groups untouched.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers, EPOINT_MANAGER_GROUPID,
                epointSasl)) {
            return epointConsumer.locationRecord(topic, partition, offset);
        }
    }

    /**
     * @Description: 查看当前游标位置 record
     * @param topic
     * @param partition
     * @param timestamp
     * @return
     */
    public ConsumerRecord<String, String> timestampRecord(String topic, Integer partition, Long timestamp) {
        // The consumer searches by timestamp instead of offset; the record is returned after the
        // consumer is closed.
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers, EPOINT_MANAGER_GROUPID,
                epointSasl)) {
            return epointConsumer.timestampRecord(topic, partition, timestamp);
        }
    }

    /**
     * @Description: 获取当前分区中最后一条数据产生的时间戳
     * @param topic
     * @param partition
     * @return
     * @throws Exception
     */
    public Long lastTimestamp(String topic, Integer partition) throws Exception {
        final TopicPartition topicPartition = new TopicPartition(topic, partition);
        // Reads the single requested partition back from the multi-partition result, which may
        // hold null for it.
        return lastTimestamp(Collections.singletonList(topicPartition)).get(topicPartition);
    }

    /**
     * @Description: 获取多个topicPartition 分区中最后一条数据产生的时间戳
     * @param topicPartitions
     * @return
     * @throws Exception
     */
    public Map<TopicPartition, Long> lastTimestamp(List<TopicPartition> topicPartitions) throws Exception {
        // Passes -1 as the offset for every partition to offsetTimestamps, which hands it
        // unchanged to the consumer's record lookup.
        return offsetTimestamps(topicPartitions, (long) -1);
    }

    /**
     * @Decription: 统一的基础底层方法 - 获取 multiTopicPartition 指定offsets 消息的时间戳
     * 
     * @param topicPartitions
     * @param offset
     * @return
     * @throws Exception
     */
    public Map<TopicPartition, Long> offsetTimestamps(List<TopicPartition> topicPartitions, Long offset)
            throws Exception {
        Map<TopicPartition, Long> partitionOffsets = new HashMap<>();
        // Expands one offset to all partitions, so every key in the resulting map carries the same
        // value.
        for (TopicPartition tp : topicPartitions) {
            partitionOffsets.put(tp, offset);
        }
        return offsetTimestamps(partitionOffsets);
    }

    /**
     * @Description: 获取 multiTopicPartitionOffset 的消息时间戳
     * @param topicPartitionOffsets
     * @return
     * @throws Exception
     */
    public Map<TopicPartition, Long> offsetTimestamps(Map<TopicPartition, Long> topicPartitionOffsets)
            throws Exception {
        try (final EpointKafkaConsumer epointConsumer = new EpointKafkaConsumer(brokerServers,
                EPOINT_MANAGER_GROUPID, epointSasl)) {
            Map<TopicPartition, Long> result = new HashMap<>();
            // All requested partitions are looked up through one consumer instead of opening one
            // per partition.
            Map<TopicPartition, ConsumerRecord<String, String>> records = epointConsumer
                    .locationRecord(topicPartitionOffsets);
            // The loop runs over the requested keys, not the returned records, so the result holds
            // every requested partition.
            for (TopicPartition tp : topicPartitionOffsets.keySet()) {
                ConsumerRecord<String, String> record = records.get(tp);
                // A partition with no returned record maps to null rather than being left out.
                if (null == record) {
                    result.put(tp, null);
                    continue;
                }
                result.put(tp, record.timestamp());
            }
            return result;
        }
    }

    // acl相关
    /**
     * @Description: 为生产者 给topic权限(所有host)
     * @param topic
     * @param user
     * @throws Exception
     */
    public void createProducerAcl(String topic, String user) throws Exception {
        // Grants the producer rights for the wildcard host.
        createProducerAcl(topic, user, DEFAULT_HOST);
    }

    /**
     * @Description: 为生产者 给topic权限
     * @param topic
     * @param user
     * @param host
     * @throws Exception
     */
    public void createProducerAcl(String topic, String user, String host) throws Exception {
        // Two ALLOW bindings on the literal topic name are sent in one request: WRITE to produce
        // and DESCRIBE to read topic metadata.
        String principal = String.format(PRINCIPAL_TEMP, user);
        List<AclBinding> acls = new ArrayList<>();
        AclBinding write_acl = new AclBinding(
                new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntry(principal, host, AclOperation.WRITE, AclPermissionType.ALLOW));
        acls.add(write_acl);
        AclBinding describe_acl = new AclBinding(
                new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntry(principal, host, AclOperation.DESCRIBE, AclPermissionType.ALLOW));
        acls.add(describe_acl);
        adminClient.createAcls(acls).all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 删除 生产者 topic权限(所有host)
     * @param topic
     * @param user
     * @throws Exception
     */
    public void deleteProducerAcl(String topic, String user) throws Exception {
        // Removes only the bindings that were created for the wildcard host.
        deleteProducerAcl(topic, user, DEFAULT_HOST);
    }

    /**
     * @Description: 删除 生产者 topic权限
     * @param topic
     * @param user
     * @param host
     * @throws Exception
     */
    public void deleteProducerAcl(String topic, String user, String host) throws Exception {
        // The filters mirror createProducerAcl with the same principal, host and literal pattern;
        // Kafka matches a non-null filter host exactly, so bindings for other hosts stay.
        String principal = String.format(PRINCIPAL_TEMP, user);
        List<AclBindingFilter> aclFilters = new ArrayList<>();
        AclBindingFilter write_aclFilter = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntryFilter(principal, host, AclOperation.WRITE, AclPermissionType.ALLOW));
        aclFilters.add(write_aclFilter);
        AclBindingFilter describe_aclFilter = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntryFilter(principal, host, AclOperation.DESCRIBE, AclPermissionType.ALLOW));
        aclFilters.add(describe_aclFilter);
        adminClient.deleteAcls(aclFilters).all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 为消费者 给topic,group权限(所有host)
     * @param topic
     * @param groupId
     * @param user
     * @throws Exception
     */
    public void createConsumerAcl(String topic, String groupId, String user) throws Exception {
        // Grants the consumer rights for the wildcard host.
        createConsumerAcl(topic, groupId, user, DEFAULT_HOST);
    }

    /**
     * @Description: 为消费者 给topic,group 权限
     * @param topic
     * @param groupId
     * @param user
     * @param host
     * @throws Exception
     */
    public void createConsumerAcl(String topic, String groupId, String user, String host) throws Exception {
        // Consumers need three bindings: READ and DESCRIBE on the topic plus READ on the group so
        // offsets can be fetched and committed.
        String principal = String.format(PRINCIPAL_TEMP, user);
        List<AclBinding> acls = new ArrayList<>();
        // read
        AclBinding read_acl = new AclBinding(
                new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntry(principal, host, AclOperation.READ, AclPermissionType.ALLOW));
        acls.add(read_acl);
        // describe
        AclBinding describe_acl = new AclBinding(
                new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntry(principal, host, AclOperation.DESCRIBE, AclPermissionType.ALLOW));
        acls.add(describe_acl);
        // group read
        AclBinding group_acl = new AclBinding(
                new ResourcePattern(ResourceType.GROUP, groupId, PatternType.LITERAL),
                new AccessControlEntry(principal, host, AclOperation.READ, AclPermissionType.ALLOW));
        acls.add(group_acl);
        adminClient.createAcls(acls).all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 删除 消费者 topic,group 权限(所有Host)
     * @param topic
     * @param groupId
     * @param user
     * @throws Exception
     */
    public void deleteConsumerAcl(String topic, String groupId, String user) throws Exception {
        // Removes only the bindings created for the wildcard host.
        deleteConsumerAcl(topic, groupId, user, DEFAULT_HOST);
    }

    /**
     * @Description: 删除 消费者 topic,group权限
     * @param topic
     * @param groupId
     * @param user
     * @param host
     * @throws Exception
     */
    public void deleteConsumerAcl(String topic, String groupId, String user, String host) throws Exception {
        // Filters mirror the three bindings of createConsumerAcl, so deleting removes exactly what
        // that method created for the same user, host, topic and group.
        String principal = String.format(PRINCIPAL_TEMP, user);
        List<AclBindingFilter> aclFilters = new ArrayList<>();
        AclBindingFilter read_aclFilter = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntryFilter(principal, host, AclOperation.READ, AclPermissionType.ALLOW));
        aclFilters.add(read_aclFilter);
        AclBindingFilter describe_aclFilter = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.TOPIC, topic, PatternType.LITERAL),
                new AccessControlEntryFilter(principal, host, AclOperation.DESCRIBE, AclPermissionType.ALLOW));
        aclFilters.add(describe_aclFilter);
        AclBindingFilter group_aclFilter = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.GROUP, groupId, PatternType.LITERAL),
                new AccessControlEntryFilter(principal, host, AclOperation.READ, AclPermissionType.ALLOW));
        aclFilters.add(group_aclFilter);
        adminClient.deleteAcls(aclFilters).all().get(timeout, TimeUnit.SECONDS);
    }

    /**
     * @Description: 列出Topic acl
     * @return
     * @throws Exception
     */
    public List<TopicAcl> listTopicAcl() throws Exception {
        // A null name with PatternType.ANY matches every topic resource whether its pattern is
        // literal or prefixed, and the ANY entry filter accepts any principal, host, operation and
        // permission.
        AclBindingFilter TOPIC_ANY = new AclBindingFilter(
                new ResourcePatternFilter(ResourceType.TOPIC, null, PatternType.ANY), AccessControlEntryFilter.ANY);
        Collection<AclBinding> aclBindings = adminClient.describeAcls(TOPIC_ANY).values().get(timeout,
                TimeUnit.SECONDS);
        List<TopicAcl> list = new ArrayList<>();
        for (AclBinding aclBinding : aclBindings) {
            // The topic field holds the pattern name, which for a prefixed pattern is the prefix;
            // the operation is stored as its enum name, such as "WRITE".
            list.add(new TopicAcl(aclBinding.pattern().name(), aclBinding.entry().principal(), aclBinding.entry()
                    .host(), aclBinding.entry().operation().name()));
        }
        return list;
    }

    /**
     * @ClassName: TopicAcl
     * @Description: topic acl data
     *
     */
    public static class TopicAcl {
        private String topic;

        private String user;

        private String host;

        private String operation;

        public TopicAcl(String topic, String user, String host, String operation) {
            this.topic = topic;
            // Goes through the setter so the principal prefix is stripped on construction as well.
            this.setUser(user);
            this.host = host;
            this.operation = operation;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            // Strips the five-character "User:" prefix, so "User:app1" becomes "app1"; null and
            // principals of other types are stored unchanged.
            if (null != user && user.startsWith("User:")) {
                this.user = user.substring(5);
            } else {
                this.user = user;
            }
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        @Override
        public String toString() {
            // Prints the user after prefix stripping, as stored.
            return String.format("TopicAcl={topic=%s,user=%s,host=%s,operation=%s}", topic, user, host, operation);
        }

    }
}
