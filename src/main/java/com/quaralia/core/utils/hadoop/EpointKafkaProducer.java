package com.quaralia.core.utils.hadoop;

import java.io.Closeable;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * <p>kafka生产者类</p>
 */
public class EpointKafkaProducer implements Closeable {

    /**
     * 消息发送源
     */
    private KafkaProducer<String, String> producer;

    /**
     * 生产者客户端
     * @param kafkaurl
     */
    public EpointKafkaProducer(String kafkaurl){
        // Without properties or SASL, only the helper's defaults built from the broker address
        // apply.
        this(kafkaurl,null,null);
    }
    /**
     * 生产者客户端
     * @param kafkaurl
     * @param props
     * @param epointSasl
     */
    public EpointKafkaProducer(String kafkaurl,Properties props,EpointKafkaSASL epointSasl){
        // The helper's result replaces props, so the SASL settings below are added to the
        // properties the producer is actually built with.
        props= EpointKafkaHelper.initProducerProperties(kafkaurl,props);
        if (null!=epointSasl){
            epointSasl.sasl(props);
        }
        // The client is created once here and reused by every send until close().
        this.producer = new KafkaProducer<>(props);
    }

    /**
     * 生产者客户端
     * @param kafkaurl
     * @param epointSasl
     */
    public EpointKafkaProducer(String kafkaurl,EpointKafkaSASL epointSasl){
        this(kafkaurl,null,epointSasl);
    }

    /**
     * 生产者客户端
     * @param kafkaurl
     * @param properties
     */
    public EpointKafkaProducer(String kafkaurl,Properties properties){
        this(kafkaurl,properties,null);
    }

    /**
     * 获取生产者的实例
     * @return
     */
    public KafkaProducer getProducer() {
        return this.producer;
    }

    /**
     * 关闭连接
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        if (null!=this.producer){
            // KafkaProducer.close() blocks until records already handed to send() have completed,
            // so queued records are not dropped.
            this.producer.close();
        }
    }

    /**
     * 发送的方法
     * @param topic 主题
     * @param partition 分区
     * @param key 键
     * @param value 值
     * @param callback 回调
     * @return
     */
    public Future<RecordMetadata> send(String topic,Integer partition,String key,String value,Callback callback){
        // A null partition leaves the choice to the producer's partitioner, which uses the key;
        // records with the same non-null key land in the same partition.
        ProducerRecord<String,String> record=new ProducerRecord<String, String>(topic,partition,key,value);
        // Returns at once; the Future and the callback, which may be null, complete when the
        // broker acknowledges or the send fails.
        return producer.send(record,callback);
    }

    /**
     * 发送的方法
     * @param topic 主题
     * @param partition 分区
     * @param key 键
     * @param value 值
     * @return
     */
    public Future<RecordMetadata> send(String topic,Integer partition,String key,String value){
        return this.send(topic,partition,key,value,null);
    }
    /**
     * 发送的方法
     * @param topic 主题
     * @param key 键
     * @param value 值
     * @param callback 回调
     * @return
     */
    public Future<RecordMetadata> send(String topic,String key,String value,Callback callback){
        return this.send(topic, null, key, value, callback);
    }
    /**
     * 发送的方法
     * @param topic 主题
     * @param key 键
     * @param value 值
     * @return
     */
    public Future<RecordMetadata> send(String topic,String key,String value){
        return this.send(topic, null, key, value, null);
    }

    /**
     * 同步发送，可以获取返回值的结果
     * @param topic
     * @param partition
     * @param key
     * @param value
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public RecordMetadata sendSync(String topic,Integer partition,String key,String value) throws ExecutionException, InterruptedException {
        ProducerRecord<String,String> record=new ProducerRecord<String, String>(topic,partition,key,value);
        // get() blocks until the broker acknowledges; a failed send surfaces here as
        // ExecutionException.
        return this.producer.send(record).get();
    }

    /**
     * 同步发送，可以获取返回值的结果
     * @param topic
     * @param key
     * @param value
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public RecordMetadata sendSync(String topic,String key,String value) throws ExecutionException, InterruptedException {
        return this.sendSync(topic, null, key, value);
    }

}
