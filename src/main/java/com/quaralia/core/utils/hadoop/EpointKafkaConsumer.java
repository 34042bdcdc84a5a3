package com.quaralia.core.utils.hadoop;

import java.io.Closeable;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;

/**
 * @Describe Kafka消费帮助类 <br>
 * <p>
 */
public class EpointKafkaConsumer implements Closeable
{
    private String brokerServers;

    /**
     * One KafkaConsumer per instance. KafkaConsumer is not thread-safe, and every method assigns
     * and then unsubscribes, so calls must not overlap.
     */
    private KafkaConsumer<String, String> consumer = null;

    public EpointKafkaConsumer(String brokerServers, String groupId) {
        this(brokerServers, groupId, (Properties) null, (EpointKafkaSASL) null);
    }

    public EpointKafkaConsumer(String brokerServers, String groupId, Properties props) {
        this(brokerServers, groupId, props, (EpointKafkaSASL) null);
    }

    public EpointKafkaConsumer(String brokerServers, String groupId, EpointKafkaSASL epointSasl) {
        this(brokerServers, groupId, (Properties) null, epointSasl);
    }

    /**
     * 构造函数，关闭自动提交
     *
     * @param brokerServers kafka服务器地址
     * @param groupId       消费组Id
     * @param props         可选的Consumer配置
     * @param epointSasl    安全连接插件
     */
    public EpointKafkaConsumer(String brokerServers, String groupId, Properties props, EpointKafkaSASL epointSasl) {
        this.brokerServers = brokerServers;

        // 初始化配置
        props = EpointKafkaHelper.initConsumerProperties(brokerServers, groupId, props);
        // This is set after the caller's props are merged, so it cannot be turned back on. Group
        // offsets change only through the commitSync calls in reset and resetByTimestamp, never
        // through the polls below.
        props.put("enable.auto.commit", "false");

        // SASL连接
        if (null != epointSasl)
        {
            // SASL settings must be in props before the KafkaConsumer is built, since it reads its
            // config only at construction.
            epointSasl.sasl(props);
        }

        consumer = new KafkaConsumer<>(props);

    }

    @Override
    public void close()
    {
        if (null != consumer)
        {
            consumer.close();
        }
    }

    /**
     * 最早的offset
     *
     * @param topicPartitions 分区集合
     * @return
     */
    public Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> topicPartitions)
    {
        // Manual assign joins no group rebalance. unsubscribe clears the assignment so the next
        // method starts empty.
        consumer.assign(topicPartitions);

        Map<TopicPartition, Long> result = consumer.beginningOffsets(topicPartitions);

        consumer.unsubscribe();

        return result;
    }

    /**
     * 最近的offset
     *
     * @param topicPartitions 分区集合
     * @return
     */
    public Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> topicPartitions)
    {
        consumer.assign(topicPartitions);

        Map<TopicPartition, Long> result = consumer.endOffsets(topicPartitions);

        consumer.unsubscribe();

        return result;
    }

    /**
     * 定位至指定的Offset，获取对于的记录内容
     *
     * @param topic     主题
     * @param partition 分区
     * @param offset    偏移量 -1最新
     * @return 主题、分区、偏移量对应的记录
     */
    public ConsumerRecord<String, String> locationRecord(String topic, Integer partition, Long offset)
    {
        // partition is unboxed here, so a null partition throws.
        TopicPartition tp = new TopicPartition(topic, partition);
        Map<TopicPartition, Long> partitionOffsets = new HashMap<>();
        partitionOffsets.put(tp, offset);
        Map<TopicPartition, ConsumerRecord<String, String>> records = locationRecord(partitionOffsets);

        return records.get(tp);
    }

    /**
     * 定位至指定的Offsets，获取对于的记录内容
     *
     * @param partitionOffsets 分区及分区偏移量集合
     * @return 分区、偏移量对应的记录
     */
    public Map<TopicPartition, ConsumerRecord<String, String>> locationRecord(Map<TopicPartition, Long> partitionOffsets)
    {
        Set<TopicPartition> tps = partitionOffsets.keySet();
        consumer.assign(tps);

        // endOffset is the offset the next written record will get, so the last existing record is
        // endOffset - 1. With endOffset 10, -1 seeks 9, 4 seeks 4, and 15 is clamped to 9. An
        // empty partition gets no seek, so its fetch starts from
        // the group's committed offset or the reset policy.
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(tps);
        for (Map.Entry<TopicPartition, Long> partitionOffset : partitionOffsets.entrySet())
        {
            Long endOffset = endOffsets.get(partitionOffset.getKey());
            if (partitionOffset.getValue() == -1 && endOffset > 0)
            {
                consumer.seek(partitionOffset.getKey(), endOffset - 1);
            }
            else if (endOffset > partitionOffset.getValue() && endOffset > 0)
            {
                consumer.seek(partitionOffset.getKey(), partitionOffset.getValue());
            }
            else if (endOffset > 0)
            {
                consumer.seek(partitionOffset.getKey(), endOffset - 1);
            }
        }

        Map<TopicPartition, ConsumerRecord<String, String>> result = new HashMap<>();

        // One poll of up to 30 s, keeping only the first record per partition. A partition whose
        // data did not arrive in this poll maps to null, even if the offset exists.
        ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofSeconds(30));
        for (TopicPartition tp : tps)
        {
            List<ConsumerRecord<String, String>> records = consumerRecords.records(tp);
            if (null != records && records.size() > 0)
            {
                ConsumerRecord<String, String> record = records.get(0);
                result.put(tp, record);
            }
            else
                result.put(tp, null);
        }
        consumer.unsubscribe();

        return result;
    }

    /**
     * 查找指定时间戳对应的记录及偏移量
     *
     * @param topic     主题
     * @param partition 分区
     * @param timestamp 时间戳
     * @return 主题、分区、时间戳对应的记录
     */
    public ConsumerRecord<String, String> timestampRecord(String topic, Integer partition, Long timestamp)
    {
        TopicPartition tp = new TopicPartition(topic, partition);
        Map<TopicPartition, Long> partitionTimestamps = new HashMap<>();
        partitionTimestamps.put(tp, timestamp);
        return timestampRecord(partitionTimestamps).get(tp);
    }

    /**
     * 查找指定时间戳对应的记录及偏移量
     *
     * @param partitionTimestamps 分区及分区时间戳集合
     * @return 分区、时间戳对应的记录
     */
    public Map<TopicPartition, ConsumerRecord<String, String>> timestampRecord(Map<TopicPartition, Long> partitionTimestamps)
    {
        Set<TopicPartition> tps = partitionTimestamps.keySet();
        consumer.assign(tps);

        // offsetsForTimes gives, per partition, the earliest offset whose timestamp is at or after
        // the requested one. The poll then reads that record. A partition with no such record
        // (null) is moved to its end, so it gives no record.
        Map<TopicPartition, OffsetAndTimestamp> timestampOffsets = consumer.offsetsForTimes(partitionTimestamps);
        for (Map.Entry<TopicPartition, OffsetAndTimestamp> timestampOffset : timestampOffsets.entrySet())
        {
            if (timestampOffset.getValue() != null)
            {
                consumer.seek(timestampOffset.getKey(), timestampOffset.getValue().offset());
            }
            else
            {
                consumer.seekToEnd(Collections.singleton(timestampOffset.getKey()));
            }
        }

        Map<TopicPartition, ConsumerRecord<String, String>> result = new HashMap<>();
        ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofSeconds(30));
        for (TopicPartition tp : tps)
        {
            List<ConsumerRecord<String, String>> records = consumerRecords.records(tp);
            if (null != records && records.size() > 0)
            {
                ConsumerRecord<String, String> record = records.get(0);
                result.put(tp, record);
            }
            else
                result.put(tp, null);
        }
        consumer.unsubscribe();

        return result;
    }

    /**
     * 重置指定的Partition Offsets
     *
     * @param topicPartitionOffsets
     */
    public void reset(Map<TopicPartition, Long> topicPartitionOffsets)
    {
        Set<TopicPartition> tps = topicPartitionOffsets.keySet();
        consumer.assign(tps);

        // A committed offset names the next record to read, so -1 commits endOffset itself and the
        // group then reads only new messages. This differs from the endOffset - 1 used in
        // locationRecord. With endOffset 10, -1 commits 10, 4 commits 4, and 15 is clamped to 10.
        // An empty partition is left out of the commit.
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(tps, Duration.ofSeconds(30));
        Map<TopicPartition, OffsetAndMetadata> topicPartitionOffsetAndMetadataMap = new HashMap<>();
        for (Map.Entry<TopicPartition, Long> entry : topicPartitionOffsets.entrySet())
        {
            Long endOffset = endOffsets.get(entry.getKey());
            if (entry.getValue() == -1 && endOffset > 0)
            {
                topicPartitionOffsetAndMetadataMap.put(entry.getKey(), new OffsetAndMetadata(endOffset));
            }
            else if (endOffset > entry.getValue() && endOffset > 0)
            {
                topicPartitionOffsetAndMetadataMap.put(entry.getKey(), new OffsetAndMetadata(entry.getValue()));
            }
            else if (endOffset > 0)
            {
                topicPartitionOffsetAndMetadataMap.put(entry.getKey(), new OffsetAndMetadata(endOffset));
            }
        }

        // Only this group's committed positions change. Partitions not in the map keep their
        // committed offsets.
        consumer.commitSync(topicPartitionOffsetAndMetadataMap);

        consumer.unsubscribe();
    }

    /**
     * 重置指定的Partition Timestamp
     *
     * @param topicPartitionTimestamps
     */
    public void resetByTimestamp(Map<TopicPartition, Long> topicPartitionTimestamps)
    {
        Set<TopicPartition> tps = topicPartitionTimestamps.keySet();
        consumer.assign(tps);

        Map<TopicPartition, OffsetAndTimestamp> timestampOffsets = consumer.offsetsForTimes(topicPartitionTimestamps);
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(tps);
        Map<TopicPartition, OffsetAndMetadata> topicPartitionOffsetAndMetadataMap = new HashMap<>();
        for (Map.Entry<TopicPartition, OffsetAndTimestamp> entry : timestampOffsets.entrySet())
        {
            // Commits the first offset at or after each timestamp, so the group resumes with that
            // record. Where no record is that new, the end offset is committed, so the group
            // reads only new messages.
            topicPartitionOffsetAndMetadataMap.put(entry.getKey(), new OffsetAndMetadata(entry.getValue() != null
                    ? entry.getValue().offset() : endOffsets.get(entry.getKey())));
        }
        consumer.commitSync(topicPartitionOffsetAndMetadataMap);
        consumer.unsubscribe();
    }

}
