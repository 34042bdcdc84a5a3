/*
 * Gives out EpointGraph instances according to a graph-type string, either read from the
 * "eiAnalyse" config or passed in. JanusGraph instances can be kept in a shared map keyed by graph
 * name when the isOpenCache setting is "1". GES instances are always created fresh, and Neo4j
 * always comes from its getInstance singleton. The two overloads differ only in whether JanusGraph
 * connection settings come from config or from the arguments.
 */
package com.quaralia.graphfactory;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.graphfactory.gesimpl.ConfigUtils;
import com.quaralia.graphfactory.gesimpl.GesServiceImpl;
import com.quaralia.graphfactory.jgimpl.JanusGraphImpl;
import com.quaralia.graphfactory.neo4jimpl.Neo4jImpl;

import java.util.concurrent.ConcurrentHashMap;

import org.janusgraph.core.JanusGraph;

public class EpointGraphFactory {

	// 多线程并发问题，这里使用ConcurrentHashMap而不使用HashMap
	private static ConcurrentHashMap<String, EpointGraph> graphCacheQueue = new ConcurrentHashMap<String, EpointGraph>();

	/**
	 * Returns the live cache map itself, so callers can read, add or remove entries directly.
	 */
	public static ConcurrentHashMap<String, EpointGraph> getGraphCacheQueue() {
		return graphCacheQueue;
	}

	/**
	 * Read once when the class loads. Changing the setting later has no effect until the JVM
	 * restarts.
	 */
	private static String isOpenCache = ConfigUtil.getConfigValue("isOpenCache");

	/**
	 *
	 * 单配置文件模式
	 *
	 */
	public static EpointGraph getGraph(String graphName) {
		// An unknown or missing graphType returns null.
		String graphType = ConfigUtils.getConfigValue("eiAnalyse", "graphType");
		EpointGraph ins = null;
		if (GraphType.JANUSGRAPH.getName().equals(graphType)) {
			if ("1".equals(isOpenCache)) {
				// A cached entry is reused only while its JanusGraph is non-null and open.
				// Otherwise a new instance is built and replaces the entry. The cast holds because
				// this map is only filled with JanusGraphImpl instances here.
				if (graphCacheQueue.containsKey(graphName) && graphCacheQueue.get(graphName) != null) {
					JanusGraph graph = (JanusGraph) graphCacheQueue.get(graphName).getGraph();
					if (graph != null && graph.isOpen()) {
						ins = graphCacheQueue.get(graphName);
					}
					else {
						ins = new JanusGraphImpl(graphName);
						graphCacheQueue.put(graphName, ins);
					}
				}
				else {
					ins = new JanusGraphImpl(graphName);
					graphCacheQueue.put(graphName, ins);
				}
			}
			else {
				// With caching off, each call opens a new JanusGraphImpl, and nothing is stored in
				// the map.
				ins = new JanusGraphImpl(graphName);
			}
		}
		else if (GraphType.GES.getName().equals(graphType)) {
			// GES instances are never cached. Each call constructs one.
			ins = new GesServiceImpl(graphName);
		}
		else if (GraphType.NEO4J.getName().equals(graphType)) {
			// Neo4j ignores graphName and returns the shared instance from getInstance.
			ins = Neo4jImpl.getInstance();
		}

		return ins;

	}

	/**
	 *
	 * 多配置文件模式
	 *
	 */
    public static EpointGraph getGraph(String graphName, String graphType, String graphStorageType, String hbaseUrl,
            String cassandraUrl, String esHost, String sslUserName, String sslPassword)
    {

        // Only graphName is the cache key. An open cached graph is returned even if the storage
        // type, URLs or SSL credentials passed now differ from the ones it was built with. An
        // unknown graphType returns null.
        EpointGraph ins = null;
        if (GraphType.JANUSGRAPH.getName().equals(graphType))
        {
            if ("1".equals(isOpenCache))
            {
                if (graphCacheQueue.containsKey(graphName) && graphCacheQueue.get(graphName) != null)
                {
                    JanusGraph graph = (JanusGraph) graphCacheQueue.get(graphName).getGraph();
                    if (graph != null && graph.isOpen())
                    {
                        ins = graphCacheQueue.get(graphName);
                    }
                    else
                    {
                        ins = new JanusGraphImpl(graphName, graphStorageType, hbaseUrl, cassandraUrl, esHost,
                                sslUserName, sslPassword);
                        graphCacheQueue.put(graphName, ins);
                    }
                }
                else
                {
                    ins = new JanusGraphImpl(graphName, graphStorageType, hbaseUrl, cassandraUrl, esHost,
                            sslUserName, sslPassword);
                    graphCacheQueue.put(graphName, ins);
                }
            }
            else
            {
                ins = new JanusGraphImpl(graphName, graphStorageType, hbaseUrl, cassandraUrl, esHost, sslUserName,
                        sslPassword);
            }
        }
        else if (GraphType.GES.getName().equals(graphType))
        {
            ins = new GesServiceImpl(graphName);
        }
        else if (GraphType.NEO4J.getName().equals(graphType))
        {
            ins = Neo4jImpl.getInstance();
        }

        return ins;
    }

}
