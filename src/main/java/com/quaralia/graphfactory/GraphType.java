/*
 * Lists three graph database kinds, each carrying a fixed lowercase name returned by getName.
 */
package com.quaralia.graphfactory;

public enum GraphType {

	JANUSGRAPH("janusgraph"),GES("ges"),NEO4J("neo4j");

	private String name;

	private GraphType(String name){
		this.name=name;
	}

	public String getName() {
		return name;
	}

}
