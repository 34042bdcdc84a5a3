/*
 * Defines a storage backend that opens a JanusGraph either by name alone, using the shared
 * connection constants, or with explicit HBase, Cassandra, Elasticsearch and SSL settings. The
 * constants are implicitly static and are read from config once, when the interface is
 * initialized.
 */
package com.quaralia.graphfactory;

import com.quaralia.graphfactory.gesimpl.ConfigUtils;

import org.janusgraph.core.JanusGraph;

public interface EpointGraphStorage {
	
	/**
	 * The SSL credentials come from default config lookups, while the three endpoint values below
	 * come from the "eiAnalyse" section.
	 */
	public final String sslUserName = ConfigUtils.getConfigValue("sslUserName");
	public final String sslPassword = ConfigUtils.getConfigValue("sslPassword");
	
	public final String hBaseUrl = ConfigUtils.getConfigValue("eiAnalyse","hbase");
	public final String esHost = ConfigUtils.getConfigValue("eiAnalyse","EsHost");
	public final String cassandraUrl = ConfigUtils.getConfigValue("eiAnalyse","cassandraurl");
	
	JanusGraph getJanusGraph(String graphName);
	
	JanusGraph getJanusGraph(String graphName, String hbaseUrl, String cassandraUrl, String esHost, String sslUserName,String sslPassword);

}
