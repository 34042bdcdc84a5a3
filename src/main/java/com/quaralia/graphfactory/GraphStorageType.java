/*
 * Lists the JanusGraph storage backends. Each one carries the lowercase string that
 * EpointGraphStorageFactory compares against config.
 */
package com.quaralia.graphfactory;

public enum GraphStorageType {
	
	HBASE("hbase"),CASSANDRA("cassandra");
	
	private String name; 

	private GraphStorageType(String name){
		this.name=name;
	}

	public String getName() {
		return name;
	}

}
