/*
 * Sets up Kerberos (GSSAPI) login over SASL for Kafka clients. A plugin holds a principal and a
 * keytab path, given directly or made by writing keytab bytes to disk, and sasl() sets JVM-wide
 * Kerberos system properties and adds the security entries to the caller's Properties.
 */
package com.quaralia.core.utils.hadoop;

import java.util.Properties;

/**
 * @Describe Kafka安全认证EpointKafkaSASL接口默认实现 <br>
 * <p>
 */
public class EpointKafkaDefaultSASLPlugin implements EpointKafkaSASL
{
    private String principal;

    private String keytabPath;

    /**
     * Every constructor overwrites this initializer, and the two-argument ones pass false.
     */
    private Boolean debug = true;

    public EpointKafkaDefaultSASLPlugin(String principal, String keytabPath) {
        this(principal, keytabPath, false);
    }

    public EpointKafkaDefaultSASLPlugin(String principal, String keytabPath, Boolean debug) {

        this.principal = principal;
        this.keytabPath = keytabPath;
        this.debug = debug;
    }

    public EpointKafkaDefaultSASLPlugin(String principal, byte[] keytabContent) {
        this(principal, keytabContent, false);
    }

    public EpointKafkaDefaultSASLPlugin(String principal, byte[] keytabContent, Boolean debug) {
        String path = this.getClass().getResource("/").getPath();
        path += "kerberos/";
        path += principal.replace("/","_").replace("@","_")
                .replace(".","_");
        String filepath = EpointKafkaHelper.uploadConfig(path, "user.keytab", keytabContent);

        this.principal = principal;
        this.keytabPath = filepath;
        this.debug = debug;
    }

    @Override
    public void sasl(Properties props)
    {
        // 设置 Kafka Login Configuration 文件地址
        if(null != EpointKafkaHelper.configs)
        {
            // Paths registered by uploadConfig under the krb5.conf and epoint.jaas.conf names win,
            // and otherwise the classpath copies are used. These properties are process-wide, so
            // the last sasl() call sets them for every client in the JVM.
            System.setProperty("java.security.krb5.conf", EpointKafkaHelper.configs.getOrDefault(EpointKafkaHelper.KRB5_CONF,
                this.getClass().getResource("/" + EpointKafkaHelper.KRB5_CONF).getPath()));
            System.setProperty("java.security.auth.login.config", EpointKafkaHelper.configs.getOrDefault(EpointKafkaHelper.JAAS_CONFIG,
                this.getClass().getResource("/" + EpointKafkaHelper.JAAS_CONFIG).getPath()));
        }
        else
        {
            System.setProperty("java.security.auth.login.config", this.getClass().getResource("/" + EpointKafkaHelper.JAAS_CONFIG).getPath());
            System.setProperty("java.security.krb5.conf", this.getClass().getResource("/" + EpointKafkaHelper.KRB5_CONF).getPath());
        }
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        if(debug){
            System.setProperty("sun.security.krb5.debug", "true");
        }
        // 设置用户安全协议
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "GSSAPI");
        // The chosen template is filled with the keytab path first, then the principal.
        props.put("sasl.jaas.config",
                String.format(debug?JAAS_DEBUG_TEMPLATE:JAAS_TEMPLATE, keytabPath,principal));
        props.put("sasl.kerberos.service.name", "kafka");
    }
}
