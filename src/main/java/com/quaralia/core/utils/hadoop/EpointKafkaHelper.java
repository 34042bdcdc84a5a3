/*
 * Builds Kafka producer and consumer Properties with String serializers as defaults. It writes
 * uploaded files such as keytabs to disk and records their paths in the static configs map, which
 * EpointKafkaDefaultSASLPlugin.sasl() reads. It also creates SASL plugins, either for a fixed
 * super user or from a caller's keytab bytes.
 */
package com.quaralia.core.utils.hadoop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * @Describe Kafka操作帮助类 <br>
 * <p>
 */
public class EpointKafkaHelper
{

    public static final String JAAS_CONFIG = "epoint.jaas.conf";
    public static final String KRB5_CONF = "krb5.conf";

    private static final String KAFKA_SUPER_USER = "kafkaclient@epoint";
    private static final String KAFKA_SUPER_USER_KEYTAB = "kafkaclient.keytab";

    /**
     * 初始化Producer配置
     *
     * @param brokerServers
     * @return
     */
    public static Properties initProducerProperties(String brokerServers)
    {
        return initProducerProperties(brokerServers, null);
    }

    public static Properties initProducerProperties(String brokerServers, Properties props)
    {
        // A given Properties is filled in place and returned, so the caller's object is changed;
        // bootstrap.servers is always replaced, while serializers set by the caller are kept.
        if (null == props)
            props = new Properties();

        props.put("bootstrap.servers", brokerServers);
        if (!props.containsKey("key.serializer"))
            props.put("key.serializer", StringSerializer.class.getName());
        if (!props.containsKey("value.serializer"))
            props.put("value.serializer", StringSerializer.class.getName());

        return props;
    }

    /**
     * 初始化Consumer配置
     *
     * @param brokerServers
     * @param groupId
     * @return
     */
    public static Properties initConsumerProperties(String brokerServers, String groupId)
    {
        return initConsumerProperties(brokerServers, groupId, null);
    }

    public static Properties initConsumerProperties(String brokerServers, String groupId, Properties props)
    {

        if (null == props)
            props = new Properties();

        props.put("bootstrap.servers", brokerServers);
        // group.id is always replaced by the argument, and deserializers set by the caller are
        // kept.
        props.put("group.id", groupId);
        if (!props.containsKey("key.deserializer"))
            props.put("key.deserializer", StringDeserializer.class.getName());
        if (!props.containsKey("value.deserializer"))
            props.put("value.deserializer", StringDeserializer.class.getName());

        return props;
    }

    /** 用户配置 */
    public static ConcurrentHashMap<String, String> configs = null;

    /**
     * 配置文件上传
     *
     * @param path
     * @param fileName
     * @param content
     * @return
     */
    public static String uploadConfig(String path, String fileName, byte[] content)
    {
        File dir = new File(path);
        // Missing parent folders are made so the file can be created inside them.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An existing file is not recreated, but the stream below still truncates and rewrites it.
        String filepath = path + "/" + fileName;
        File file = new File(filepath);
        if (!file.exists())
        {
            try
            {
                boolean created = file.createNewFile();
                if (!created)
                {
                    throw new RuntimeException(String.format("创建%s失败", fileName));
                }

            }
            catch (Exception e)
            {
                throw new RuntimeException(String.format("创建%s异常：" + e.getMessage(), fileName));
            }
        }

        try (OutputStream os = new FileOutputStream(file))
        {
            os.write(content);
        }
        catch (Exception e)
        {
            throw new RuntimeException(String.format("写入%s异常：" + e.getMessage(), fileName));
        }

        if (null == configs)
            configs = new ConcurrentHashMap<>();
        // The path is stored under the bare file name, so uploading krb5.conf or epoint.jaas.conf
        // makes sasl() use these copies. Each user keytab, always named user.keytab, replaces the
        // previous entry, while each plugin keeps its own path.
        configs.put(fileName, filepath);

        return filepath;
    }

    public static EpointKafkaSASL createSuperUserSasl()
    {
        String principal = KAFKA_SUPER_USER;
        // The super user's keytab must be a resource at the classpath root, and the two-argument
        // constructor turns Kerberos debug output off.
        String keytabpath = EpointKafkaDefaultSASLPlugin.class.getResource("/" + KAFKA_SUPER_USER_KEYTAB).getPath();

        return new EpointKafkaDefaultSASLPlugin(principal, keytabpath);
    }

    public static EpointKafkaSASL createUserSasl(String principal, byte[] keytabcontent)
    {
        // The keytab bytes are written to disk at once, inside the constructor.
        return new EpointKafkaDefaultSASLPlugin(principal, keytabcontent);
    }
}
