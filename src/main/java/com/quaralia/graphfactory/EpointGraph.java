/*
 * Defines one contract over several graph databases. It covers opening, closing and dropping a
 * graph, creating schema (vertex and edge labels, property keys, indexes), listing labels, batch
 * upserting and deleting vertices and edges, and running Gremlin scripts. getGraph returns the
 * backend's own graph object, which callers cast to the concrete type. EpointGraphFactory chooses
 * which implementation stands behind it.
 */
package com.quaralia.graphfactory;

import com.quaralia.core.grammar.Record;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;

import java.util.List;

public interface EpointGraph {
	
	/**
	 * 开启图库
	 */
	void openGraph();
	
	/**
	 * 关闭图库
	 */
	void closeGraph();
	
	/**
	 * 删除图库的所有数据
	 */
	void dropGraph();
	
	/**
	 * 创建Point类型
	 */
	void createNodeLabel(String nodeName);
	
	/**
	 * 创建Edge类型
	 */
	void createEdgeLabel(String edgeLabel,int edgeType);
	
	/**
	 * 创建顶点或边属性
	 */
	void createPropertyKey(List<NewProperty> propertyKey);
	
	/**
	 * 创建JG顶点或边属性
	 */
	void createJgPropertyKey(String name, Class<?> dataType, int cardinality);

	/**
	 * 创建索引
	 */
	String buildIndex(String indexName, String propertyKey, int labelType ,int strType, String labelName, boolean isUnique);

	/**
	 * 删除索引
	 */
	void deleteIndex(String indexBaseName, int labelType);
	
	/**
	 * 查询所有顶点点类型
	 */
	List<Record> queryNodeLabel();
	
	/**
	 * 查询所有边类型
	 */
	List<Record> queryEdgeLabel();
	
    /**
     * 批量插入点
     */
    void upsertNodes(List<NewNode> vertexList);
    
    /**
     * 批量删除点
     */
    void dropNodes(List<NewNode> vertexList);
    
    /**
     * 批量插入边
     */
    void upsertEdges(List<NewEdge> edgeList);
    
    /**
     * 批量删除边
     */
    void dropEdge(List<NewEdge> edgeList);
    
    /**
     * 执行gremlin脚本
     */
    List<Object> gremlin(String script) throws Exception;
	
    /**
     * 获取图库实例
     */
    Object getGraph();

}
