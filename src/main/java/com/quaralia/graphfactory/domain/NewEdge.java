/*
 * Carries one edge to write or remove: its start and end vertices, each named by a vertex label
 * plus a name, the edge label and a property map. GesServiceImpl joins each label and name with an
 * underscore to form the vertex ids it sends, and reads the props through the lazy getter.
 */
package com.quaralia.graphfactory.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 新的边节点，用于上传
 */
public class NewEdge
{
    private String startVertexLabel;
    private String startName;
    private String endVertexLabel;
    private String endName;
    private String edgeLabel;
    /**
     * Stays null until getProps is first called or setProps is used; in that case toString prints
     * it as null.
     */
    private Map<String, Object> props;

    public NewEdge() {
    }

    public NewEdge(String startVertexLabel, String startName, String endVertexLabel, String endName, String edgeLabel) {
        this.startVertexLabel = startVertexLabel;
        this.startName = startName;
        this.endVertexLabel = endVertexLabel;
        this.endName = endName;
        this.edgeLabel = edgeLabel;
    }

    public String getStartVertexLabel() {
        return startVertexLabel;
    }

    public void setStartVertexLabel(String startVertexLabel) {
        this.startVertexLabel = startVertexLabel;
    }

    public String getStartName() {
        return startName;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public String getEndVertexLabel() {
        return endVertexLabel;
    }

    public void setEndVertexLabel(String endVertexLabel) {
        this.endVertexLabel = endVertexLabel;
    }

    public String getEndName() {
        return endName;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    public String getEdgeLabel() {
        return edgeLabel;
    }

    public void setEdgeLabel(String edgeLabel) {
        this.edgeLabel = edgeLabel;
    }

    /**
     * Creates an empty map on first call and keeps it, so callers can put properties straight into
     * the returned map and later calls see them.
     */
    public Map<String, Object> getProps() {
        if (props == null) {
            props = new HashMap<>(1);
        }
        return props;
    }

    public void setProps(Map<String, Object> props) {
        this.props = props;
    }

    @Override
    public String toString() {
        return "NewEdge{" +
                "startVertexLabel='" + startVertexLabel + '\'' +
                ", startName='" + startName + '\'' +
                ", endVertexLabel='" + endVertexLabel + '\'' +
                ", endName='" + endName + '\'' +
                ", edgeLabel='" + edgeLabel + '\'' +
                ", props=" + props +
                '}';
    }
}
