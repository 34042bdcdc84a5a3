/*
 * Opens JanusGraph instances stored in HBase and indexed in Elasticsearch. Some entry points take
 * the ZooKeeper host, port and znode directly; others take one address string that getIns splits
 * into those parts. Every path ends in getBaseConfig, which sets storage, index and cache
 * properties, adds Kerberos properties when keytab files are found, and passes the result to
 * JanusGraphFactory.open. The getJanusGraph overrides choose the credential overload only when
 * both SSL values are non-blank, and they ignore cassandraUrl. createSparkInstance is the only
 * path that turns on batch loading.
 */
package com.quaralia.graphfactory.jgimpl;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.hadoop.CssCustomAuthenticator;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.EpointGraphStorage;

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

/**
 * HBASE数据库的janusgraph打开配置类
 * 
 */
public class JanusGraphStorageHbaseImpl implements EpointGraphStorage {

	private static final Logger logger = Logger.getLogger(JanusGraphStorageHbaseImpl.class);

	/**
	 * 使用默认配置的信息，获取图
	 * @return
	 */
	@Override
	public JanusGraph getJanusGraph(String graphName) {
		// A user name with a blank password falls to the plain overload, which passes null
		// credentials and so sets no Elasticsearch auth.
		if(StringUtil.isNotBlank(sslUserName)&&StringUtil.isNotBlank(sslPassword)) {
			return createInstance(hBaseUrl, esHost, graphName, sslUserName, sslPassword);
		} else {
			return createInstance(hBaseUrl, esHost, graphName);
		}
	}

	/**
	 * 获取图对象
	 * 
	 * @param graphName 图名称
	 * @param hbaseUrl
	 * @param cassandraUrl
	 * @param esHost
	 * @param sslUserName
	 * @param sslPassword
	 * @return JanusGraph对象
	 */
	@Override
	public JanusGraph getJanusGraph(String graphName,String hbaseUrl,String cassandraUrl,String esHost,
			String sslUserName,String sslPassword) {
		if(StringUtil.isNotBlank(sslUserName)&&StringUtil.isNotBlank(sslPassword)) {
			return createInstance(hbaseUrl, esHost, graphName, sslUserName, sslPassword);
		} else {
			return createInstance(hbaseUrl, esHost, graphName);
		}
	}

	/**
	 * The principal is passed as null, so getBaseConfig looks it up from configuration when
	 * Kerberos files exist.
	 */
	public static JanusGraph createInstance(String hostname, String port, String zNode, String esIp, String graphName,
			String sslUserName, String sslPassword) {
		return JanusGraphFactory
				.open(getBaseConfig(hostname, port, zNode, esIp, graphName, false, sslUserName, sslPassword, null));
	}

	/**
	 * An explicit principal here takes precedence over every configured or default value.
	 */
	public static JanusGraph createInstance(String hostname, String port, String zNode, String esIp, String graphName,
			String sslUserName, String sslPassword, String hbasemasterprincipal) {
		return JanusGraphFactory.open(getBaseConfig(hostname, port, zNode, esIp, graphName, false,
				sslUserName, sslPassword, hbasemasterprincipal));
	}

	public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName, String sslUserName,
			String sslPassword) {
		return getIns(hBaseUrl, esIp, graphName, false, sslUserName, sslPassword, null);
	}
	 
	public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName, String sslUserName,
			String sslPassword, String hbasemasterprincipal) {
		return getIns(hBaseUrl, esIp, graphName, false, sslUserName, sslPassword, hbasemasterprincipal);
	}

	public static JanusGraph createInstance(String hBaseUrl, String esIp, String graphName) {
		return getIns(hBaseUrl, esIp, graphName, false, null, null, null);
	}

	/**
	 * Identical to the three-argument createInstance except that batch loading is enabled.
	 */
	public static JanusGraph createSparkInstance(String hBaseUrl, String esIp, String graphName) {
		return getIns(hBaseUrl, esIp, graphName, true, null, null, null);
	}

	// 解析 [jdbc:phoenix:]host:port:/znode[★...] 形式的地址
	private static JanusGraph getIns(String hBaseUrl, String esIp, String graphName, boolean batchLoad,
			String sslUserName, String sslPassword, String hbasemasterprincipal) {
		// Example: "jdbc:phoenix:zk1:2181:/hbase★x" loses its prefix, then yields host "zk1", port
		// "2181" and znode "/hbase".
		String url = hBaseUrl;
		if (hBaseUrl.startsWith("jdbc:phoenix:")) {
			url = hBaseUrl.substring("jdbc:phoenix:".length());
		}
		// Without ":/" in the address, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String ip = url.substring(0, url.indexOf(":/"));
		// The part before ":/" must contain a colon; "zk1" alone leaves addr with one element and
		// addr[1] throws.
		String[] addr = ip.split(":");
		String hostname = addr[0];
		String port = addr[1];

		// Adding 1 skips only the colon, so the znode keeps its leading slash.
		url = url.substring(url.indexOf(":/") + 1);
		// The znode always starts with "/", so a ★ can never sit at index 0 and the > 0 test never
		// misses one.
		if (url.indexOf("★") > 0) {
			url = url.substring(0, url.indexOf("★"));
		}

		return JanusGraphFactory.open(getBaseConfig(hostname, port, url, esIp, graphName, batchLoad,
				sslUserName, sslPassword, hbasemasterprincipal));
	}

	public static BaseConfiguration getBaseConfig(String hostname, String port, String zNode, String esIp,
			String graphName, boolean batchLoad, String sslUserName, String sslPassword, String hbasemasterprincipal) {
		BaseConfiguration config = new BaseConfiguration();

		// hbase设置
		config.setProperty("storage.backend", "hbase");
		config.setProperty("storage.hostname", hostname);
		// graphName names both the HBase table and the Elasticsearch index.
		config.setProperty("storage.hbase.table", graphName);
		// Keys under storage.hbase.ext. are passed through to the HBase client configuration
		// without that prefix.
		config.setProperty("storage.hbase.ext.hbase.zookeeper.property.clientPort", port);
		config.setProperty("storage.hbase.ext.zookeeper.znode.parent", zNode);
		if (batchLoad) {
			// 批量加载
			config.setProperty("storage.batch-loading", "true");
		}

		// elasticsearch设置
		config.setProperty("index.search.backend", "elasticsearch");
		config.setProperty("index.search.hostname", esIp);
		config.setProperty("index.search.index-name", graphName);
		logger.info("sslUserName:"+sslUserName);
		if (StringUtil.isNotBlank(sslUserName)&&StringUtil.isNotBlank(sslPassword)) {
			// 使用SSL的设置
			config.setProperty("index.search.elasticsearch.ssl.enabled","true");
			config.setProperty("index.search.elasticsearch.http.auth.type",
					HttpAuthTypes.CUSTOM.toString());
			config.setProperty(
					"index.search.elasticsearch.http.auth.custom.authenticator-class",
					CssCustomAuthenticator.class.getName());
			config.setProperty(
					"index.search.elasticsearch.http.auth.custom.authenticator-args",
					sslUserName+","+sslPassword);
		}

		config.setProperty("cache.db-cache", "true");
		config.setProperty("cache.db-cache-time", "300000"); // 缓存的过期时间，5分钟
		config.setProperty("cache.db-cache-clean-wait", "50");
		config.setProperty("cache.db-cache-size", "0.5");

		// 存在kerberos认证文件时增加认证参数
		String confpath = ClassPathUtil.getClassesPath();
		// Kerberos is turned on when krb5.conf and user.keytab both exist in the classes path, or
		// when user.keytab alone exists in the working directory.
		if ((FileManagerUtil.isExist(confpath + "krb5.conf", false)
				&& FileManagerUtil.isExist(confpath + "user.keytab", false))
				|| FileManagerUtil.isExist("./user.keytab", false)) {
			System.out.println("开始给图增加认证参数~~~~~~~~~");
			// 优先使用传入的principal
			String masterprincipal = hbasemasterprincipal;
			if (StringUtil.isBlank(masterprincipal)) {
				masterprincipal = ConfigUtil.getConfigValue("epointframe", "hbase.master.kerberos.principal");
			}
			if(StringUtil.isBlank(masterprincipal)) {
				masterprincipal = getPropertyPath("hbase.master.kerberos.principal");
			}
			if (StringUtil.isBlank(masterprincipal)) {
				masterprincipal = "hbase/_HOST@epoint";
			}
			config.setProperty("storage.hbase.ext.hbase.security.authentication", "kerberos");
			config.setProperty("storage.hbase.ext.hbase.master.kerberos.principal", masterprincipal);
			// The same principal is used for both the master and the region servers.
			config.setProperty("storage.hbase.ext.hbase.regionserver.kerberos.principal", masterprincipal);
		}

		return config;
	}
	
	/**
	 * Reads one key from epointframe.properties at a path relative to the working directory. It
	 * returns "" when the file is missing or reading fails, and null when the key is absent.
	 */
	private static String getPropertyPath(String propName) {
		String prop = "";
		try {
			File file = new File(
					"../../../WEB-INF/classes/epointframe.properties");
			if (file.exists()) {
				Properties props = new Properties();
				// Reading through a UTF-8 reader keeps non-ASCII values intact; Properties.load on
				// a raw stream would decode them as ISO-8859-1. try-with-resources closes the
				// file.
				try (InputStreamReader reader = new InputStreamReader(
						new FileInputStream(file),StandardCharsets.UTF_8)) {
					props.load(reader);
				}
				prop = props.getProperty(propName);
			} else {
				logger.warn("无法获取到配置文件，检测为本地测试环境");
			}

		} catch (IOException e) {
			// After a read failure the stack trace is printed and "" is returned, so the caller
			// moves on to its default principal.
			e.printStackTrace();
		}
		return prop;
	}
}
