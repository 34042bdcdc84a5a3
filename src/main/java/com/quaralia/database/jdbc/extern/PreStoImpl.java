/*
 * Describes Presto as a JDBC data source, under the identity "presto". analysisURL picks one of
 * three security modes from which files are on the classes path: SSL with Kerberos, SSL with a
 * keystore only, or neither. It writes the matching connection properties into the
 * DataSourceConfig. It then splits the URL into the server and a "catalog/schema" pair.
 */
package com.quaralia.database.jdbc.extern;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.extern.DBCommon.PreStoDB;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import java.util.TimeZone;

@EpointDataSource
public class PreStoImpl implements IDataSourceConfigHelper {
    /**
     * 获取配置名称
     */
    @Override
    public String getName() {
        return this.getIdentity();
    }

    /**
     * 获取JDBC SQL 语句寻找的类型
     */
    @Override
    public String getIdentity() {
        return "presto";
    }

    /**
     * 获取连接驱动
     */
    @Override
    public String getDriver() {
        return "com.facebook.presto.jdbc.PrestoDriver";
    }

    /**
     * 分析URL 参数，获取配置，返回值数组 0 : 链接服务器IP 端口 1 :
     * 数据源名称自动封装为"/"+1 格式
     */
    @Override
    public String[] analysisURL(String url, DataSourceConfig dsConfig) {
        //jdbc:presto://ip:port/hive/default
        String[] info = null;
        if (url.indexOf("presto") != -1) {
            // Changes the JVM-wide default time zone every time a Presto URL is parsed, so it
            // affects every date handled in the process.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08"));
            info = new String[2];
            String extraParam="";
            String confpath = ClassPathUtil.getClassesPath();
            // The mode is chosen by files. presto.jks plus user.keytab and krb5.conf gives SSL
            // with Kerberos. presto.jks alone gives SSL with a keystore only. Without presto.jks,
            // no extra properties are set.
            if (FileManagerUtil.isExist(confpath + "presto.jks", false)) {
                String SSLKeyStorePassword= ConfigUtil.getConfigValue("epointframe", "SSLKeyStorePassword");

                if (FileManagerUtil.isExist(confpath + "user.keytab", false) && FileManagerUtil.isExist(confpath + "krb5.conf", false)) {

                    String KerberosRemoteServiceName= ConfigUtil.getConfigValue("epointframe", "KerberosRemoteServiceName");
                     // The Kerberos principal is the data source's username. The service name and
                     // keystore password come from the "epointframe" config.
                     extraParam = "SSL=true;KerberosRemoteServiceName=" + KerberosRemoteServiceName + ";KerberosPrincipal=" + dsConfig.getUsername() + ";KerberosKeytabPath="
                            + confpath + "user.keytab;SSLKeyStorePath="+
                            confpath + "presto.jks;SSLKeyStorePassword="+
                            SSLKeyStorePassword+";KerberosConfigPath="+confpath+"krb5.conf";
                    // The keystore password is replaced with asterisks before the properties are
                    // printed.
                    System.out.println("prestoextraParam:" + extraParam.replace(";SSLKeyStorePassword=" + SSLKeyStorePassword, ";SSLKeyStorePassword=******"));
                } else {
                    //jks安全认证模式
                     extraParam="SSL=true;SSLKeyStorePath="+confpath+"presto.jks;SSLKeyStorePassword="+
                            SSLKeyStorePassword;
                    System.out.println("prestoextraParam:" + extraParam.replace(";SSLKeyStorePassword=" + SSLKeyStorePassword, ";SSLKeyStorePassword=******"));
                }
            }
            else{
                // With no keystore, the username and password are overwritten with a fixed
                // placeholder string.
                dsConfig.setUsername("***empty***");
                dsConfig.setPassword("***empty***");
            }
            dsConfig.setCloseAuto(true);
            dsConfig.setDsType("jdbc");
            // Connection properties are set only when one of the two SSL modes filled extraParam.
            if(StringUtil.isNotBlank(extraParam)){
                dsConfig.setConnectionProperties(extraParam);
            }

            String serverAndDb = url.substring(14, url.length());
            String[]  infotmp=serverAndDb.split("/");
            info[0]=infotmp[0];
            info[1]=infotmp[1]+"/"+infotmp[2];

        }
        return info;
    }

    /**
     * 获取API接口
     */
    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return PreStoDB.getInstance();
    }

    @Override
    public String getUrl(String serverName, String dbName) {

            // dbName is expected to be "catalog/schema", matching the second element that
            // analysisURL returns.
            return "jdbc:presto://" + serverName + "/" + dbName;

    }
}
