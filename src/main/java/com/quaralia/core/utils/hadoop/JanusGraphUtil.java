/*
 * Builds JanusGraph instances stored in HBase and indexed in Elasticsearch by collecting every
 * setting in a BaseConfiguration and handing it to JanusGraphFactory.open. One createInstance
 * overload takes host, port and znode directly; the others pass a single HBase URL to getIns,
 * which splits it into those parts first. getBaseConfig then adds the index, SSL, cache and
 * Kerberos settings, filling blank SSL credentials and a blank master principal from
 * configuration. getPropertyPath supplies the last configuration fallback by reading a properties
 * file at a fixed relative path.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.gesimpl.ConfigUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.log4j.Logger;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.diskstorage.es.rest.util.HttpAuthTypes;

public class JanusGraphUtil {
    private static final Logger logger = Logger.getLogger(JanusGraphUtil.class);

    /**
     * 根据传入的参数创建图实例
     *
     * @param hostname
     * @param port
     * @param zNode
     * @param esIp
     * @param graphName
     * @param sslUserName
     * @param sslPassword
     * @return
     */
    public static JanusGraph createInstance(String hostname, String port, String zNode, String esIp, String graphName,
            String sslUserName, String sslPassword) {
        // Opens a new graph on each call, with batch loading off and no explicit master principal.
        return JanusGraphFactory
                .open(getBaseConfig(hostname, port, zNode, esIp, graphName, false, sslUserName, sslPassword, null));
    }

    public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName, String sslUserName,
            String sslPassword) {
        // Passes no master principal, so if Kerberos files are present getBaseConfig resolves one
        // from configuration or the default.
        return getIns(hBaseUrl, esIp, graphName, false, sslUserName, sslPassword, null);
    }

    public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName, String sslUserName,
            String sslPassword, String hbasemasterprincipal) {
        return getIns(hBaseUrl, esIp, graphName, false, sslUserName, sslPassword, hbasemasterprincipal);
    }

    /**
     * Description:创建JanusGraph图实例
     *
     * @param hBaseUrl
     * @param esIp
     * @param graphName 图名
     * @return JanusGraph对象
     */
    public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName) {
        // With null SSL credentials, getBaseConfig falls back to the configured user name and
        // password, and turns SSL on only if both are then non-blank.
        return getIns(hBaseUrl, esIp, graphName, false, null, null, null);
    }

    public static JanusGraph createSparkInstance(String hBaseUrl, String esIp, String graphName) {
        // Only entry point that sets batchLoad, which adds storage.batch-loading=true.
        return getIns(hBaseUrl, esIp, graphName, true, null, null, null);
    }

    /**
     * Description:获取JanusGraph的实例
     *
     * @param hBaseUrl
     * @param esIp
     * @param graphName
     * @param batchLoad 是否批量导入的方式，一般状况下外部传入为false
     * @return
     */
    private static JanusGraph getIns(String hBaseUrl, String esIp, String graphName, boolean batchLoad,
            String sslUserName, String sslPassword, String hbasemasterprincipal) {
        String url = hBaseUrl;
        // Expects hostname:port:/znode, optionally prefixed with jdbc:phoenix:; for example
        // jdbc:phoenix:zk1:2181:/hbase loses its prefix, ip becomes zk1:2181, giving hostname zk1
        // and port 2181, and url becomes /hbase.
        if (hBaseUrl.startsWith("jdbc:phoenix:")) {
            url = hBaseUrl.substring("jdbc:phoenix:".length());
        }
        // A URL without :/ makes indexOf return -1, so substring throws
        // StringIndexOutOfBoundsException; an ip part with no colon makes addr[1] throw
        // ArrayIndexOutOfBoundsException.
        String ip = url.substring(0, url.indexOf(":/"));
        String[] addr = ip.split(":");
        String hostname = addr[0];
        String port = addr[1];
        url = url.substring(url.indexOf(":/") + 1);
        // Everything from the first ★ onward is dropped, but a ★ at position 0 is kept because the
        // test is > 0.
        if (url.indexOf("★") > 0) {// 包含多ip的情况处理
            url = url.substring(0, url.indexOf("★"));
        }
        return JanusGraphFactory
                .open(getBaseConfig(hostname, port, url, esIp, graphName, batchLoad, sslUserName, sslPassword,
                        hbasemasterprincipal));
    }

    private static BaseConfiguration getBaseConfig(String hostname, String port, String zNode, String esIp,
            String graphName, boolean batchLoad, String sslUserName, String sslPassword, String hbasemasterprincipal) {
        BaseConfiguration config = new BaseConfiguration();
        config.setProperty("storage.backend", "hbase");
        config.setProperty("storage.hostname", hostname);
        config.setProperty("storage.hbase.table", graphName);
        config.setProperty("storage.hbase.ext.hbase.zookeeper.property.clientPort", port);
        config.setProperty("storage.hbase.ext.zookeeper.znode.parent", zNode);
        if (batchLoad) {
            config.setProperty("storage.batch-loading", "true");
        }
        // The index backend is named after the graph, so each key reads index.<graphName>.*, e.g.
        // index.people.hostname for a graph named people.
        config.setProperty("index." + graphName + ".backend", "elasticsearch");
        config.setProperty("index." + graphName + ".hostname", esIp);
        config.setProperty("index." + graphName + ".index-name", graphName);
        // 判断是否启用ssl认证
        if (StringUtil.isBlank(sslUserName)) {
            sslUserName = ConfigUtils.getConfigValue("epointframe", "sslUserName");
        }
        if (StringUtil.isBlank(sslPassword)) {
            sslPassword = ConfigUtils.getConfigValue("epointframe", "sslPassword");
            logger.info("走进sslPassword");
        }
        logger.info("确认更新sslUserName:" + sslUserName);
        // SSL with custom HTTP authentication is set up only when both values are non-blank after
        // the fallbacks, and CssCustomAuthenticator receives them as one user,password argument
        // string.
        if (StringUtil.isNotBlank(sslUserName) && StringUtil.isNotBlank(sslPassword)) {
            config.setProperty("index." + graphName + ".elasticsearch.ssl.enabled", "true");
            config.setProperty("index." + graphName + ".elasticsearch.http.auth.type", HttpAuthTypes.CUSTOM.toString());
            config.setProperty("index." + graphName + ".elasticsearch.http.auth.custom.authenticator-class",
                    CssCustomAuthenticator.class.getName());
            config.setProperty("index." + graphName + ".elasticsearch.http.auth.custom.authenticator-args",
                    sslUserName + "," + sslPassword);
        }

        // 配置缓存
        config.setProperty("cache.db-cache", "true");
        // Cached entries live 300000 ms, five minutes, with a 50 ms wait before cleanup;
        // JanusGraph reads a db-cache-size below 1 as a fraction of the heap, here half.
        config.setProperty("cache.db-cache-time", "300000");
        config.setProperty("cache.db-cache-clean-wait", "50");
        config.setProperty("cache.db-cache-size", "0.5");


        // 如果存在keytab文件，则增加hbase连接认证参数
        String confpath = ClassPathUtil.getClassesPath();
        // Kerberos is enabled when krb5.conf and user.keytab are both in the classes path, or when
        // user.keytab alone is in the working directory; otherwise no HBase authentication
        // settings are added.
        if ((FileManagerUtil.isExist(confpath + "krb5.conf", false)
                && FileManagerUtil.isExist(confpath + "user.keytab", false))
                || FileManagerUtil.isExist("./user.keytab", false)) {
            //print log
            System.out.println("开始给图增加认证参数~~~~~~~~~");
            // kerberos认证的参数
            String masterprincipal = hbasemasterprincipal;
            // The principal is looked up in order: the one passed in, epointframe config, then the
            // properties file found by getPropertyPath, then the built-in default.
            if (StringUtil.isBlank(masterprincipal)) {
                masterprincipal = ConfigUtil.getConfigValue("epointframe", "hbase.master.kerberos.principal");
            }
            if (StringUtil.isBlank(masterprincipal)) {
                masterprincipal = getPropertyPath("hbase.master.kerberos.principal");
            }
            if (StringUtil.isBlank(masterprincipal)) {
                masterprincipal = "hbase/_HOST@epoint";
            }

            // 超时配置，设为300000毫秒
            config.setProperty("storage.hbase.ext.hbase.rpc.timeout", "300000");
            config.setProperty("storage.hbase.ext.hbase.client.operation.timeout", "300000");
            config.setProperty("storage.hbase.ext.hbase.client.scanner.timeout.period", "300000");
            //ker认证配置
            config.setProperty("storage.hbase.ext.hbase.security.authentication", "kerberos");
            // The same principal serves both the master and the region servers.
            config.setProperty("storage.hbase.ext.hbase.master.kerberos.principal", masterprincipal);
            config.setProperty("storage.hbase.ext.hbase.regionserver.kerberos.principal", masterprincipal);
        }
        return config;
    }

    // 获取配置文件中的配置
    private static String getPropertyPath(String propName) {
        // Returns an empty string when the file is missing or cannot be read, and null when the
        // file exists but lacks the key.
        String prop = "";
        File file = null;
        Properties props = null;
        try {
            // The path resolves against the working directory, not the classpath, so the file is
            // found only when the process runs three levels below the directory holding WEB-INF.
            file = new File("../../../WEB-INF/classes/epointframe.properties");
            if (file.exists()) {
                props = new Properties();
                // Reading through a UTF-8 reader loads non-ASCII values correctly, whereas
                // Properties.load on a raw InputStream assumes ISO-8859-1.
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
                prop = props.getProperty(propName);
            }
            else {
                logger.warn("无法获取到配置文件，检测为本地测试环境");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return prop;
    }
}
