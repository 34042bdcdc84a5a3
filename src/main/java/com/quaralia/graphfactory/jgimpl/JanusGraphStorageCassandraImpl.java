/*
 * Builds a JanusGraph configuration that keeps graph data in Cassandra through the CQL backend and
 * indexes it in Elasticsearch, then opens the graph with it. Both getJanusGraph methods delegate
 * to the static getBaseConfig. The one-argument form uses the class's cassandraUrl, esHost,
 * sslUserName and sslPassword values. The six-argument form uses its own arguments and ignores
 * hbaseUrl. Batch loading is off on both paths, and the graph name serves as both the keyspace and
 * the index name.
 */
package com.quaralia.graphfactory.jgimpl;

import com.quaralia.core.utils.hadoop.CssCustomAuthenticator;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.EpointGraphStorage;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.log4j.Logger;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.diskstorage.es.rest.util.HttpAuthTypes;

public class JanusGraphStorageCassandraImpl implements EpointGraphStorage{

	private static final Logger logger = Logger.getLogger(JanusGraphStorageCassandraImpl.class);

	@Override
	public JanusGraph getJanusGraph(String graphName) {
		return JanusGraphFactory.open(getBaseConfig(cassandraUrl, esHost, graphName, false, sslUserName, sslPassword));
	}
	/**
	 * 
	 * @param graphName
	 * @param hbaseUrl 未使用
	 * @param cassandraUrl cassandra地址
	 * @param esHost
	 * @param sslUserName
	 * @param sslPassword
	 * @return
	 */
	@Override
	public JanusGraph getJanusGraph(String graphName,String hbaseUrl,String cassandraUrl,String esHost,
			String sslUserName,String sslPassword) {
		return JanusGraphFactory.open(getBaseConfig(cassandraUrl, esHost, graphName, false, sslUserName, sslPassword));
	}

	/**
	 * cassandra数据库、ES的配置文件
	 * 
	 * @param hostname
	 * @param esIp
	 * @param graphName cassandra keyspace名
	 * @param batchLoad
	 * @return
	 */
	public static BaseConfiguration getBaseConfig(String hostname, String esIp, String graphName, boolean batchLoad,
			String sslUserName, String sslPassword) {
		// A new configuration is built on every call, so no settings are shared between opened
		// graphs.
		BaseConfiguration config = new BaseConfiguration();

		// cassandra设置
		config.setProperty("storage.cql.keyspace", graphName);
		config.setProperty("storage.backend", "cql");
		config.setProperty("storage.hostname", hostname);
		if (batchLoad) {
			// 批量加载
			config.setProperty("storage.batch-loading", "true");
		}

		// elasticsearch设置
		config.setProperty("index.search.backend", "elasticsearch");
		config.setProperty("index.search.hostname", esIp);
		// The same graphName names the keyspace and the index, so "orders" gives keyspace "orders"
		// and Elasticsearch index "orders".
		config.setProperty("index.search.index-name", graphName);
		// Only the user name is logged; the password never reaches the log line.
		logger.info("sslUserName:"+sslUserName);
		// Both credentials must be non-blank; with either one blank, no SSL or auth properties are
		// set.
		if (StringUtil.isNotBlank(sslUserName)&&StringUtil.isNotBlank(sslPassword)) {
			// 使用SSL的设置
			config.setProperty("index.search.elasticsearch.ssl.enabled","true");
			config.setProperty("index.search.elasticsearch.http.auth.type",
					HttpAuthTypes.CUSTOM.toString());
			config.setProperty(
					"index.search.elasticsearch.http.auth.custom.authenticator-class",
					CssCustomAuthenticator.class.getName());
			// Credentials are joined with a comma into one argument string, for example "admin"
			// and "pw" become "admin,pw".
			config.setProperty(
					"index.search.elasticsearch.http.auth.custom.authenticator-args",
					sslUserName+","+sslPassword);
		}

		config.setProperty("cache.db-cache", "true");
		config.setProperty("cache.db-cache-time", "300000"); // 缓存的过期时间，5分钟
		config.setProperty("cache.db-cache-clean-wait", "50");
		// JanusGraph reads a value below 1 as a fraction of the JVM heap, so the cache may use
		// half the heap.
		config.setProperty("cache.db-cache-size", "0.5");
		return config;
	}

}
