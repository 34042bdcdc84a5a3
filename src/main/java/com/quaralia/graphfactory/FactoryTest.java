/*
 * Runs a hand-driven walk-through of the graph API against a configured graph. It gets the graph
 * from the config-driven factory and casts the backend object to JanusGraph, so graphType must
 * select JanusGraph. It creates property keys grouped by label, upserts two vertices and an edge
 * between them, and then runs two bounded path searches between two fixed vertex ids.
 */
package com.quaralia.graphfactory;

import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.Pop;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.janusgraph.core.JanusGraph;

public class FactoryTest {
	
	public static void main(String[] args) {

		EpointGraph epointGraph = EpointGraphFactory.getGraph("ges_58db_guangxi");
		// Throws if the factory returned null (unknown graphType) or a non-JanusGraph backend.
		JanusGraph jg = (JanusGraph) epointGraph.getGraph();
		GraphTraversalSource g = jg.traversal();
		
		// create property keys
		
		List<NewProperty> lstsPropertyKey = new ArrayList<NewProperty>();
		
		// Each map describes one property key: its name, a cardinality code of 0 and its Java
		// value type.
		List<Map<String, Object>> lsts1 = new ArrayList<Map<String,Object>>();
		
		Map<String, Object> property1 = new HashMap<String, Object>();
		property1.put("name", "name");
		property1.put("cardinality", 0);
		property1.put("dataType", String.class);
		lsts1.add(property1);
		
		Map<String, Object> property2 = new HashMap<String, Object>();
		property2.put("name", "age");
		property2.put("cardinality", 0);
		property2.put("dataType", Integer.class);
		lsts1.add(property2);
		
		// Groups the property maps under the label "person1". Each NewProperty pairs a label with
		// its keys.
		NewProperty np1 = new NewProperty("person1",lsts1);
		lstsPropertyKey.add(np1);
		
		List<Map<String, Object>> lsts2 = new ArrayList<Map<String,Object>>();
		
		Map<String, Object> property3 = new HashMap<String, Object>();
		property3.put("name", "carname");
		property3.put("cardinality", 0);
		property3.put("dataType", String.class);
		lsts2.add(property3);
		
		Map<String, Object> property4 = new HashMap<String, Object>();
		property4.put("name", "pingpai");
		property4.put("cardinality", 0);
		property4.put("dataType", String.class);
		lsts2.add(property4);
		
		NewProperty np2 = new NewProperty("car1",lsts2);
		lstsPropertyKey.add(np2);
		
		List<Map<String, Object>> lsts3 = new ArrayList<Map<String,Object>>();
		
		Map<String, Object> property5 = new HashMap<String, Object>();
		property5.put("name", "hastime");
		property5.put("cardinality", 0);
		property5.put("dataType", String.class);
		lsts3.add(property5);
		
		NewProperty np3 = new NewProperty("has1",lsts3);
		lstsPropertyKey.add(np3);
		
		// Keys must exist before the vertices and edges that carry them are upserted below. That
		// is why schema creation comes first.
		epointGraph.createPropertyKey(lstsPropertyKey);
		
		// add vertex or edge
		List<NewNode> vertexList = new ArrayList<NewNode>();
		
		Map<String, Object> vprops = new HashMap<String, Object>();
		// Property values are passed as lists, even when there is only one value.
		vprops.put("name", new ArrayList<String>(Arrays.asList("testuser")));
		vprops.put("age", new ArrayList<Integer>(Arrays.asList(25)));
		NewNode v1 = new NewNode("person1","zhangsan",vprops);
		vertexList.add(v1);
		
		Map<String, Object> vprops1 = new HashMap<String, Object>();
		vprops1.put("carname", new ArrayList<String>(Arrays.asList("阿特兹")));
		vprops1.put("pingpai", new ArrayList<String>(Arrays.asList("mazida")));
		NewNode v2 = new NewNode("car1","atezi",vprops1);
		vertexList.add(v2);
		
		epointGraph.upsertNodes(vertexList);
		
		List<NewEdge> edgeList = new ArrayList<NewEdge>();
		// Refers to the two endpoints by the same label and second-argument pairs used to build v1
		// and v2, and gives the edge the label "has1".
		NewEdge edge = new NewEdge("person1","zhangsan","car1","atezi","has1");
		edgeList.add(edge);
		
		epointGraph.upsertEdges(edgeList);

		// Starts at the vertex whose SJGCR_vguid is "123456789". It repeatedly crosses edges in
		// either direction along simple paths, stopping on the target id or once loops reach 3. It
		// keeps only traversers that end at "987654321" and returns every vertex labelled "node"
		// on those paths, without duplicates.
		g.V().has("SJGCR_vguid","123456789").as("node").
				repeat(__.bothE().otherV().as("node").simplePath()).
				until(__.has("SJGCR_vguid","987654321").or(new Traversal[0]).loops().is(P.gte(3))).has("SJGCR_vguid","987654321").select(Pop.all,"node").unfold().dedup().toList();
		// Same search as above, but it labels and returns the distinct edges on the matching paths
		// instead of the vertices.
		g.V().has("SJGCR_vguid","123456789").
				repeat(__.bothE().as("edge").otherV().simplePath()).
				until(__.has("SJGCR_vguid","987654321").or(new Traversal[0]).loops().is(P.gte(3))).has("SJGCR_vguid","987654321").select(Pop.all,"edge").unfold().dedup().toList();
	}
	
}
