/*
 * Reports and adjusts offsets, timestamps and messages of one topic. Each query gets the topic's
 * partition list through the inherited admin client, runs the inherited per-partition call on that
 * list, and folds the per-partition results into one value. Totals add up the per-partition
 * values, while timestamp queries keep the largest non-null one. Reading every message uses a
 * separate consumer built from the inherited broker address and SASL hook, and that consumer is
 * closed before returning. The main method is a manual walk-through that calls the same operations
 * in sequence against a fixed broker and topic.
 */
package com.quaralia.core.utils.hadoop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * <p>kafka管理topic的类</p>
 */
public class EpointKafkaTopicUtil extends EpointKafkaAdminClient {

	/**
	 * kafka主题工具类
	 * 
	 * @param brokerServers broker服务器地址
	 */
	public EpointKafkaTopicUtil(String brokerServers) {
		super(brokerServers);
	}

	/**
	 * kafka主题工具类
	 * 
	 * @param brokerServers broker服务器地址
	 * @param epointSasl	认证信息
	 */
	public EpointKafkaTopicUtil(String brokerServers, EpointKafkaSASL epointSasl) {
		super(brokerServers, epointSasl);
	}

	/**
	 * 消息主题分区下的开始位移
	 * 
	 * @param topic
	 * @param partition
	 * @return
	 */
	public Long beginOffset(String topic, Integer partition) throws Exception {
		// The same TopicPartition object serves as the query and as the lookup key, so the result
		// is null if the returned map holds no entry for it.
		TopicPartition tp = new TopicPartition(topic, partition);
		return super.beginOffsets(Arrays.asList(tp)).get(tp);
	}

	/**
	 * 获取消息主题分区下的结束位移
	 * 
	 * @param topic
	 * @param partition
	 * @return
	 */
	public Long endOffset(String topic, Integer partition) throws Exception {
		TopicPartition tp = new TopicPartition(topic, partition);
		return super.endOffsets(Arrays.asList(tp)).get(tp);
	}

	/**
	 * 获取某个topic的总数据
	 * 
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public Long topicEndOffset(String topic) throws Exception {
		List<TopicPartition> tps = super.topicPartitions(topic);
		Map<TopicPartition, Long> endOffsets = super.endOffsets(tps);
		// Adds up the end offset of every partition rather than end minus begin, so records
		// already removed from the start of a partition still count; end offsets 10 and 25 give
		// 35, and an empty result map gives 0.
		Long sum = 0L;
		for (Long endOffset : endOffsets.values()) {
			sum += endOffset;
		}
		return sum;
	}

	/**
	 * 获取某个topic的总 历史消费Offset
	 * 
	 * @param groupId
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public Long consumerGroupTopicOffset(String groupId, String topic) throws Exception {
		List<TopicPartition> tps = super.topicPartitions(topic);
		// Folds the values returned for the group the same way topicEndOffset folds end offsets.
		Map<TopicPartition, Long> consumerOffsets = super.consumerGroupOffsets(groupId, tps);
		Long sum = 0L;
		for (Long consumerOffset : consumerOffsets.values()) {
			sum += consumerOffset;
		}
		return sum;
	}

	/**
	 *  根据偏移量面板实现重置消息主题下的消费者组的进度信息
	 * @param groupId
	 * @param topic
	 * @throws Exception
	 */
	public void resetLastOffset(String groupId, String topic) throws Exception {
		List<TopicPartition> tps = super.topicPartitions(topic);
		// Resets every partition of the topic in one call, passing -1L as the offset argument;
		// what that value selects is decided inside resetOffset.
		super.resetOffset(groupId, tps,-1l);
	}

	/**
	 * 根据开始时间戳对消息主题下的消费者组消费进行重置
	 * @param groupId
	 * @param topic
	 * @param timestamp
	 * @throws Exception
	 */
	public void resetLastOffsetByTimestamp(String groupId, String topic, Long timestamp) throws Exception {
		List<TopicPartition> tps = super.topicPartitions(topic);
		// The same timestamp is applied to every partition of the topic.
		super.resetOffsetByTimestamp(groupId, tps, timestamp);
	}

	/**
	 * 获取消息主题分区下的最后时间戳
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public Long topicLastTimestamp(String topic) throws Exception {
		List<TopicPartition> tps = topicPartitions(topic);
		Map<TopicPartition, Long> topicPartitionTimestamps = super.lastTimestamp(tps);
		// Keeps the largest non-null per-partition timestamp: {p0: 100, p1: null, p2: 250} gives
		// 250, and null comes back when no partition has a value.
		Long maxTimestamp = null;
		for (Map.Entry<TopicPartition, Long> entry : topicPartitionTimestamps.entrySet()) {
			if (null == entry.getValue())
				continue;
			if (null == maxTimestamp) {
				maxTimestamp = entry.getValue();
			} else if (maxTimestamp < entry.getValue()) {
				maxTimestamp = entry.getValue();
			}
		}
		return maxTimestamp;
	}

	/**
	 * 获取消息主题分区下指定偏移量的时间戳
	 * @param topic
	 * @param offset
	 * @return
	 * @throws Exception
	 */
	public Long topicOffsetTimestamp(String topic, Long offset) throws Exception {
		List<TopicPartition> tps = topicPartitions(topic);
		// The same offset is asked of every partition, and the largest non-null timestamp among
		// them is returned; partitions whose value is null are skipped.
		Map<TopicPartition, Long> topicPartitionTimestamps = super.offsetTimestamps(tps, offset);
		Long maxTimestamp = null;
		for (Map.Entry<TopicPartition, Long> entry : topicPartitionTimestamps.entrySet()) {
			if (null == entry.getValue())
				continue;
			if (null == maxTimestamp) {
				maxTimestamp = entry.getValue();
			} else if (maxTimestamp < entry.getValue()) {
				maxTimestamp = entry.getValue();
			}
		}
		return maxTimestamp;
	}

	/**
	 * 从头读取消息主题下的全部消息
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public List<ConsumerRecord<String, String>> getMessages(String topic) throws Exception {
		Properties props = new Properties();
		// Only bootstrap servers, a fixed group id and String deserializers are set here; the SASL
		// hook runs afterwards, so it can add entries or overwrite these.
		props.put("bootstrap.servers", getBrokerServers());
		props.put("group.id", "epoint_yjzx_manager");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		if (null != epointSasl) {
			epointSasl.sasl(props);
		}
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			List<TopicPartition> partitions = super.topicPartitions(topic);
			// assign takes the partitions directly instead of subscribing, so no group rebalance
			// decides which partitions are read.
			consumer.assign(partitions);
			consumer.seekToBeginning(partitions);
			// End offsets are fixed before polling starts, so records written later are not waited
			// for.
			Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
			List<ConsumerRecord<String, String>> result = new ArrayList<>();
			while (true) {
				// Reading stops once every partition has reached the end offset it had when reading
				// began; an empty poll alone does not stop it. Every record is held in memory.
				ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(1));
				// poll 没有新消息时返回空集合而不是 null
				if (null != records) {
					for (ConsumerRecord<String, String> record : records) {
						result.add(record);
					}
				}
				// An empty partition list makes allMatch true, so the loop ends after one poll;
				// with end offsets {p0: 3, p1: 0}, p1 counts as done from the start and the loop
				// waits only for p0 to reach 3.
				if (partitions.stream().allMatch(p -> consumer.position(p) >= endOffsets.get(p)))
					break;
			}
			return result;
		}
	}

	/**
	 * Manual check that prints broker count, topics, partitions, consumer groups, offsets, single
	 * records and timestamps for a fixed topic, reusing one instance for every call.
	 */
	public static void main(String[] args) throws Exception {
		String brokerServers = "kafka-broker.example:9092";
		String topic = "superz";
		EpointKafkaTopicUtil epointKafkaTopicUtil = new EpointKafkaTopicUtil(brokerServers);
		long start = System.currentTimeMillis();
		System.out.println("操作开始。。。");
		System.out.println("broker 节点的数量：" + epointKafkaTopicUtil.getBrokerNums());
		System.out.println("主题列表：" + epointKafkaTopicUtil.list());
		List<TopicPartition> topicPartitions = epointKafkaTopicUtil.topicPartitions(topic);
		List<Integer> partitions = epointKafkaTopicUtil.partitions(topic);
		System.out.printf("主题[%s]的分区：%s\n", topic, partitions);
		System.out.println("所有消费者组：" + epointKafkaTopicUtil.consumerGroups());
		System.out.printf("主题[%s]下的消费者组：%s\n", topic, epointKafkaTopicUtil.consumerGroups(topic));
		for (Integer partition : partitions) {
			Long beginOffset = epointKafkaTopicUtil.beginOffset(topic, partition);
			Long endOffset = epointKafkaTopicUtil.endOffset(topic, partition);
			System.out.printf("主题[%s]的分区[%d]的最开始位移:[%d],最后的位移:[%d]\n", topic, partition, beginOffset, endOffset);
		}
		Map<TopicPartition, Long> topicPartitionOffsets = epointKafkaTopicUtil
				.consumerGroupOffsets("epoint_yjzx_manager", topic, partitions);
		for (Map.Entry<TopicPartition, Long> topicPartitionOffset : topicPartitionOffsets.entrySet()) {
			System.out.printf("主题[%s]的分区[%d]的当前偏移量：[%d]\n", topicPartitionOffset.getKey().topic(),
					topicPartitionOffset.getKey().partition(), topicPartitionOffset.getValue());
		}
		ConsumerRecord<String, String> record1 = epointKafkaTopicUtil.locationRecord(topic, 1, 20l);
		System.out.println(record1.toString());
		ConsumerRecord<String, String> record2 = epointKafkaTopicUtil.timestampRecord(topic, 1, 1571885656303l);
		System.out.println(record2.toString());

		ConsumerRecord<String, String> record3 = epointKafkaTopicUtil.timestampRecord(topic, 1, 1571886012150l);
		System.out.println(record3.toString());

		Map<TopicPartition, Long> endOffsetTimestamps = epointKafkaTopicUtil.lastTimestamp(topicPartitions);
		for (Map.Entry<TopicPartition, Long> endOffsetTimestamp : endOffsetTimestamps.entrySet()) {
			System.out.printf("主题[%s]的分区[%d]的最新时间戳：[%d]\n", endOffsetTimestamp.getKey().topic(), endOffsetTimestamp.getKey().partition(),
					endOffsetTimestamp.getValue());
		}
		Long offset = 50l;
		Map<TopicPartition, Long> offsetTimestamps = epointKafkaTopicUtil.offsetTimestamps(topicPartitions, offset);
		for (Map.Entry<TopicPartition, Long> entry : offsetTimestamps.entrySet()) {
			System.out.printf("主题[%s]的分区[%d]的指定偏移量[%s]的时间戳：[%d]\n", entry.getKey().topic(),
					entry.getKey().partition(), offset, entry.getValue());
		}
		// Elapsed milliseconds divided by 1000D give seconds with two decimals, so 1530 ms prints
		// 1.53s.
		System.out.printf("耗时：%.2fs,操作成功！！！", (System.currentTimeMillis() - start) / 1000D);
		epointKafkaTopicUtil.close();
	}
}
