/*
 * Pairs one node label with a list of property-definition maps; the constructor keeps both
 * references as given and the getters return them uncopied.
 */
package com.quaralia.graphfactory.domain;

import java.util.List;
import java.util.Map;

/**
 * 一个点标签及其属性定义（每个map含name、cardinality、dataType）
 */
public class NewProperty {

	private String nodeLabel;

	private List<Map<String, Object>> props;

	public NewProperty(String nodeLabel, List<Map<String, Object>> props) {
		this.nodeLabel = nodeLabel;
		this.props = props;
	}

	public String getNodeLabel() {
		return nodeLabel;
	}

	public List<Map<String, Object>> getProps() {
		return props;
	}

}
