/*
 * Carries one vertex for upload as a label, a name and a property map, with an optional separate
 * id. GesServiceImpl ignores vertexID and builds the id as label + "_" + name.
 */
package com.quaralia.graphfactory.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 新的点节点，用于上传
 */
public class NewNode
{
    private String vertexLabel;
    private String vertexName;
    private String vertexID;
    private Map<String, Object> props;

    public NewNode() {
    }

    /**
     * Only vertexID is set and label and name stay null, so an id built from label and name reads
     * "null_null".
     */
    public NewNode(String vertexID) {
        this.vertexID = vertexID;
    }

    public NewNode(String vertexLabel, String vertexName) {
        this.vertexLabel = vertexLabel;
        this.vertexName = vertexName;
    }

    public NewNode(String vertexLabel, String vertexName, Map<String, Object> props) {
        this.vertexLabel = vertexLabel;
        this.vertexName = vertexName;
        this.props = props;
    }

    public String getVertexLabel() {
        return vertexLabel;
    }

    public void setVertexLabel(String vertexLabel) {
        this.vertexLabel = vertexLabel;
    }

    public String getVertexName() {
        return vertexName;
    }

    public void setVertexName(String vertexName) {
        this.vertexName = vertexName;
    }

    public String getVertexID() {
        return vertexID;
    }

    public void setVertexID(String vertexID) {
        this.vertexID = vertexID;
    }

    /**
     * Lazily creates and keeps an empty map, so properties put into the result stay on this node.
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
        // Prints under the name NewVertex and leaves out vertexID.
        return "NewVertex{" +
                "vertexLabel='" + vertexLabel + '\'' +
                ", vertexName='" + vertexName + '\'' +
                ", props=" + props +
                '}';
    }
}
