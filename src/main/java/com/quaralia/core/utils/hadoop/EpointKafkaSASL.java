package com.quaralia.core.utils.hadoop;

import java.util.Properties;

/**
 * <p>kafka的认证接口</p>
 * @see EpointKafkaProducer#EpointKafkaProducer(String, Properties, EpointKafkaSASL)
 * @see EpointKafkaAdminClient#EpointKafkaAdminClient(String, EpointKafkaSASL)
 */
public interface EpointKafkaSASL {

    /**
     * Arguments are the keytab path first, then the principal, as in String.format(JAAS_TEMPLATE,
     * keytab, principal), giving a value for sasl.jaas.config. The trailing semicolon belongs to
     * the JAAS entry syntax. The debug variant only adds debug=true.
     */
    String JAAS_TEMPLATE="com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"%s\" principal=\"%s\";";
    String JAAS_DEBUG_TEMPLATE="com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"%s\" principal=\"%s\" debug=true;";

    /**
     * 需要重载该方法，其中properties中添加对应的认证信息，比如：
     * <pre>
     *             //添加安全协议
     *             //SASL_PLAINTEXT SASL_SSL SSL 认证
     *             //PLAINTEXT  不认证，走明文
     * 				properties.put("security.protocol", "SASL_PLAINTEXT");
     * 				properties.put("sasl.kerberos.service.name", "kafka");
     * 				StringBuffer buffer=new StringBuffer();
     * 				buffer.append("com.sun.security.auth.module.Krb5LoginModule required");
     * 				buffer.append(" useKeyTab=true");
     * 				buffer.append(" keyTab=\"").append(keytab).append("\"");
     * 				buffer.append(" principal=\"").append(principal).append("\";");
     * 				properties.put("sasl.jaas.config", buffer.toString());
     * </pre>
     * @param properties
     */
    void sasl(Properties properties);

}
