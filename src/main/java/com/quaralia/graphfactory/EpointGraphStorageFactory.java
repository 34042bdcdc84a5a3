/*
 * Chooses a JanusGraph storage backend by a storage-type string, either read from the "eiAnalyse"
 * config or passed by the caller. Only an exact "cassandra" match selects Cassandra. Every other
 * value, including null, selects HBase. A new instance is returned on each call.
 */
package com.quaralia.graphfactory;

import com.quaralia.graphfactory.gesimpl.ConfigUtils;
import com.quaralia.graphfactory.jgimpl.JanusGraphStorageCassandraImpl;
import com.quaralia.graphfactory.jgimpl.JanusGraphStorageHbaseImpl;

public class EpointGraphStorageFactory {
	
	/**
	 * 
	 * 单配置文件模式
	 * 
	 */
	public static EpointGraphStorage getGraphStorage() {
		String graphStorageType = ConfigUtils.getConfigValue("eiAnalyse","graphStorageType");
		EpointGraphStorage ins = null;
		if(GraphStorageType.CASSANDRA.getName().equals(graphStorageType)) {
			ins = new JanusGraphStorageCassandraImpl();
		}else {
			ins = new JanusGraphStorageHbaseImpl();
		}

		return ins;
	}
	
	/**
	 * 
	 * 多配置文件模式
	 * 
	 */
	public static EpointGraphStorage getGraphStorage(String graphStorageType) {
		
		EpointGraphStorage ins = null;
		if(GraphStorageType.CASSANDRA.getName().equals(graphStorageType)) {
			ins = new JanusGraphStorageCassandraImpl();
		}else {
			// Same fallback as the config-driven overload: anything but "cassandra" gives HBase.
			ins = new JanusGraphStorageHbaseImpl();
		}

		return ins;
	}

}
