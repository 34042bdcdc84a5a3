/*
 * Adapts a JanusGraph instance to the EpointGraph interface. It covers schema setup (vertex
 * labels, edge labels, property keys and mixed indexes), bulk upsert and delete of vertices and
 * edges, and a pass-through for Gremlin query strings. Vertices are found by a property whose key
 * is the vertex label plus "_" plus the VGUID constant and whose value is the vertex name. Edges
 * are found by their start vertex id, end vertex id and label. Schema checks read the long-lived
 * management handle magt, which is opened at construction and reopened after each index change.
 * openGraph must run before gremlin, and closeGraph leaves everything open when this graph is the
 * one held in the factory cache.
 */
package com.quaralia.graphfactory.jgimpl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.EpointGraph;
import com.quaralia.graphfactory.EpointGraphFactory;
import com.quaralia.graphfactory.EpointGraphStorageFactory;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;
import com.quaralia.graphfactory.jgimpl.gremlin.GremlinUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.EdgeLabel;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.Multiplicity;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.VertexLabel;
import org.janusgraph.core.schema.JanusGraphIndex;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.core.schema.Mapping;
import org.janusgraph.core.schema.SchemaAction;
import org.janusgraph.core.schema.SchemaStatus;
import org.janusgraph.diskstorage.BackendException;
import org.janusgraph.graphdb.database.StandardJanusGraph;
import org.janusgraph.graphdb.database.management.GraphIndexStatusReport;
import org.janusgraph.graphdb.database.management.ManagementSystem;

public class JanusGraphImpl implements EpointGraph
{
    private static final Logger logger = Logger.getLogger(JanusGraphImpl.class);

    /**
     * Comes from the storage factory in either constructor. closeGraph sets it to null unless this
     * instance's graph is the cached one.
     */
    private JanusGraph graph;

    private String graphName;

    /**
     * Long-lived management handle read by every test* helper, by queryNodeLabel, queryEdgeLabel
     * and getIndexName. Schema writes open their own short management transactions instead. This
     * handle is replaced after buildIndex and deleteIndex, so later checks read from a fresh
     * management transaction.
     */
    private JanusGraphManagement magt;

    /**
     * Stays null until the first openGraph call. gremlin() depends on it.
     */
    private GremlinUtil gremlinUtil;

    /**
     * Produces exactly 14 digits, which is the length the \d{14} pattern in getIndexName expects
     * after a base index name.
     */
    private static DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Marker string the test* helpers return when a check passes. Callers compare against it with
     * equals, so any other value is a human-readable failure message.
     */
    private static String CHECKSTR = ConstantVal.CHECKSTR;

    /**
     * Suffix of the per-label identity property key. For a label "person", the key is "person_"
     * followed by this constant.
     */
    private static String VGUID = ConstantVal.VGUID;

    /**
     * Uses the default graph storage. The management handle is opened right away, so schema checks
     * work before openGraph is called.
     */
    public JanusGraphImpl(String graphName) {
        this.graphName = graphName;
        this.graph = EpointGraphStorageFactory.getGraphStorage().getJanusGraph(graphName);
        this.magt = graph.openManagement();
        logger.info("图实例创建完毕...");
    }

    /**
     * Same as the single-argument constructor, but the storage type and all connection settings
     * are passed through to the storage factory.
     */
    public JanusGraphImpl(String graphName, String graphStorageType, String hbaseUrl, String cassandraUrl,
            String esHost, String sslUserName, String sslPassword) {
        this.graphName = graphName;
        this.graph = EpointGraphStorageFactory.getGraphStorage(graphStorageType).getJanusGraph(graphName, hbaseUrl,
                cassandraUrl, esHost, sslUserName, sslPassword);
        this.magt = graph.openManagement();
        logger.info("图实例创建完毕...");
    }

    @Override
    public void openGraph() {
        // Only the first call on this instance clears other instances and builds the executor
        // for its graph. Later calls on it do nothing.
        if (gremlinUtil == null) {
            logger.info("创建语句执行线程池...");
            clearOpenInstances();
            // The executor is bound to this.graph. If closeGraph later nulls the fields, calling
            // openGraph again builds a new executor.
            gremlinUtil = new GremlinUtil(graph);
        }
    }

    /**
     * Compares, by reference, the graph cached under this graphName with this.graph. When they are
     * the same object, nothing is closed and the fields are kept, so other users of the cached
     * graph are unaffected. Otherwise it closes the executor, commits magt and closes the graph.
     * The finally block then nulls all three fields even if one of those steps threw. Exceptions
     * are printed, never rethrown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closeGraph() {
        boolean isOpenCache = false;
        try {
            if (EpointGraphFactory.getGraphCacheQueue().get(this.graphName) != null) {
                JanusGraph graph = (JanusGraph) EpointGraphFactory.getGraphCacheQueue()
                        .get(this.graphName).getGraph();
                if (graph == this.graph) {
                    isOpenCache = true;
                }
            }

            if (!isOpenCache) {
                if (gremlinUtil != null) {
                    gremlinUtil.close();
                }
                if (magt != null) {
                    // Ends the management transaction held in magt before the graph it belongs to
                    // is closed.
                    magt.commit();
                }
                if (graph != null) {
                    if (!isOpenCache) {
                        logger.info("未用缓存,图正常关闭...");
                        graph.close();
                    }
                    else {
                        logger.info("启用了缓存，实际上不会关闭图...");
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (!isOpenCache) {
                gremlinUtil = null;
                magt = null;
                graph = null;
            }
        }
    }

    /**
     * JanusGraphFactory.drop deletes the graph's stored data in its backends. The fields of this
     * instance are not reset, and a BackendException is only printed.
     */
    @Override
    public void dropGraph() {
        if (graph != null) {
            try {
                logger.info("删除图...");
                JanusGraphFactory.drop(graph);
            }
            catch (BackendException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The existence check uses magt, but the label is created in a separate management
     * transaction. A failure therefore rolls back only this creation and is printed, not thrown.
     * An existing label is just logged.
     */
    @Override
    public void createNodeLabel(String vertexLabel) {

        String msg = testVertexLabel(vertexLabel);
        if (CHECKSTR.equals(msg)) {
            JanusGraphManagement management = graph.openManagement();
            try {
                management.makeVertexLabel(vertexLabel).make();
                management.commit();
                logger.info("新定义的顶点Label ：" + vertexLabel);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
        }
        else {
            logger.info("已定义的顶点Label ：" + vertexLabel);
        }
    }

    /**
     * Edge labels and property keys share one relation-type namespace, so a name already used as a
     * property key also blocks the edge label. edgeType codes: 1 SIMPLE, 2 MANY2ONE, 3 ONE2MANY, 4
     * ONE2ONE. Any other value, such as 0 or 9, gives MULTI.
     */
    @Override
    public void createEdgeLabel(String edgeLabel, int edgeType) {

        String msg = testRelationType(edgeLabel);
        if (CHECKSTR.equals(msg)) {
            JanusGraphManagement management = this.graph.openManagement();
            try {
                Multiplicity multiplicity;
                switch (edgeType) {
                    case 1:
                        multiplicity = Multiplicity.SIMPLE;
                        break;
                    case 2:
                        multiplicity = Multiplicity.MANY2ONE;
                        break;
                    case 3:
                        multiplicity = Multiplicity.ONE2MANY;
                        break;
                    case 4:
                        multiplicity = Multiplicity.ONE2ONE;
                        break;
                    default:
                        multiplicity = Multiplicity.MULTI;
                        break;
                }
                management.makeEdgeLabel(edgeLabel).multiplicity(multiplicity).make();
                management.commit();
                logger.info("新定义的边Label ：" + edgeLabel);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
        }
        else {
            logger.info("已定义的边Label或属性Key ：" + edgeLabel);
        }
    }

    /**
     * propType codes: 1 LIST, 2 SET, and any other value SINGLE. The name check goes through
     * testRelationType, so a name already used by an edge label is also rejected and only logged.
     */
    @Override
    public void createJgPropertyKey(String propertyKey, Class<?> dataType, int propType) {
        String msg = testRelationType(propertyKey);
        if (CHECKSTR.equals(msg)) {
            JanusGraphManagement management = this.graph.openManagement();
            try {
                Cardinality cardinality;
                switch (propType) {
                    case 1:
                        cardinality = Cardinality.LIST;
                        break;
                    case 2:
                        cardinality = Cardinality.SET;
                        break;
                    default:
                        cardinality = Cardinality.SINGLE;
                        break;
                }
                management.makePropertyKey(propertyKey).dataType(dataType).cardinality(cardinality).make();
                management.commit();
                logger.info("新定义的属性Key:" + propertyKey);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
        }
        else {
            logger.info("已定义的边Label或属性Key ：" + propertyKey);
        }
    }
    
    /**
     * Each map must hold "name" as a String, "dataType" as a Class and "cardinality" as an int. A
     * missing cardinality throws NullPointerException when it is unboxed. Each key is created in
     * its own management transaction, so keys made before a throwing entry stay defined.
     */
    @Override
    public void createPropertyKey(List<NewProperty> lstsPropertyKey) {
        for (NewProperty newProperty : lstsPropertyKey) {
            List<Map<String, Object>> properties = newProperty.getProps();
            for (Map<String, Object> props : properties) {
                String propertyKey = (String) props.get("name");
                Class<?> dataType = (Class<?>) props.get("dataType");
                int propType = (int) props.get("cardinality");
                createJgPropertyKey(propertyKey, dataType, propType);
            }
        }
    }

    /**
     * The name comes from getIndexName. If an ENABLED index with this base name already exists,
     * its name is returned, testIndex fails, and only the final status check runs. Otherwise a
     * mixed index is built on an edge (labelType 1) or a vertex (any other value), registered,
     * then enabled, waiting for each state. The result is CHECKSTR or a message from
     * testPropAndIndex, or the exception message if a step threw.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String buildIndex(String indexBaseName, String propertyKey, int labelType, int strType, String labelName,
            boolean unique) {
        String indexName = getIndexName(indexBaseName, labelType, true);
        String indexMsg = testIndex(indexName);
        String propertyMsg = testPropertyKey(propertyKey);

        if (CHECKSTR.equals(indexMsg) && CHECKSTR.equals(propertyMsg)) {

            // JanusGraph moves an index to REGISTERED only after every open instance acknowledges
            // it. So instances other than the current one are force-closed first, and every open
            // transaction of this graph is rolled back.
            clearOpenInstances();
            closeTrans();
            JanusGraphManagement management = this.graph.openManagement();
            try {
                PropertyKey pk = management.getPropertyKey(propertyKey);
                JanusGraphManagement.IndexBuilder builder;
                if (labelType == 1) {
                    builder = management.buildIndex(indexName, Edge.class);
                }
                else {
                    builder = management.buildIndex(indexName, Vertex.class);
                }

                // strType selects the mixed-index mapping: 1 STRING, 2 TEXT, 3 TEXTSTRING, and any
                // other value the key's default mapping.
                switch (strType) {
                    case 1:
                        builder.addKey(pk, Mapping.STRING.asParameter());
                        break;
                    case 2:
                        builder.addKey(pk, Mapping.TEXT.asParameter());
                        break;
                    case 3:
                        builder.addKey(pk, Mapping.TEXTSTRING.asParameter());
                        break;
                    default:
                        builder.addKey(pk);
                        break;
                }
                // "search" must be the name of an index backend configured for this graph, since
                // mixed indexes live in that backend.
                builder.buildMixedIndex("search");
                // get() blocks until the schema action's future completes. The commit has to come
                // before the wait, because the status poll reads committed schema.
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.REGISTER_INDEX).get();
                management.commit();
                // Polls every 30 seconds for up to 5 minutes. The outcome is not checked here; the
                // final status is read later by testPropAndIndex.
                ManagementSystem.awaitGraphIndexStatus(graph, indexName).status(SchemaStatus.REGISTERED)
                        .pollInterval(30, ChronoUnit.SECONDS).timeout(5, ChronoUnit.MINUTES).call();

                // The previous management transaction was committed, so enabling needs a new one.
                management = this.graph.openManagement();
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.ENABLE_INDEX).get();
                management.commit();
                GraphIndexStatusReport result = ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.ENABLED).pollInterval(30, ChronoUnit.SECONDS)
                        .timeout(5, ChronoUnit.MINUTES).call();
                logger.info("新定义的索引 ：" + indexName + "状态:" + result);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
                // On failure the exception message is returned instead of CHECKSTR. magt is
                // reopened, since closeTrans rolled back its transaction.
                magt = graph.openManagement();
                return e.getMessage();
            }
            // A fresh handle lets testPropAndIndex see the index state reached after enabling.
            magt = graph.openManagement();
        }
        else {
            logger.info("已定义的索引 ：" + indexName + " ，或未定义的属性Key ：" + propertyKey);
        }

        // For example, if the wait ended while the index was still REGISTERED, this returns a
        // message naming that status instead of CHECKSTR.
        return testPropAndIndex(propertyKey, indexName);
    }

    /**
     * Acts only when getIndexName finds an existing ENABLED index with this base name. In that
     * case testIndex reports it as defined and the index is moved to DISABLED. Otherwise a new
     * timestamped name results, testIndex passes, and nothing is changed. The index definition
     * stays in the schema. Failures are printed, and magt is reopened either way.
     */
    @Override
    public void deleteIndex(String indexBaseName, int labelType) {
        String indexName = getIndexName(indexBaseName, labelType, true);
        String indexMsg = testIndex(indexName);

        if (!CHECKSTR.equals(indexMsg)) {
            clearOpenInstances();
            closeTrans();
            JanusGraphManagement management = graph.openManagement();
            try {
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.DISABLE_INDEX).get();
                management.commit();
                // Polls every minute for up to 30 minutes while the index moves to DISABLED.
                ManagementSystem.awaitGraphIndexStatus(graph, indexName).status(SchemaStatus.DISABLED)
                        .pollInterval(1, ChronoUnit.MINUTES).timeout(30, ChronoUnit.MINUTES).call();
                logger.info("已删除索引 ：" + indexName);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
            magt = graph.openManagement();
        }
    }

    /**
     * Builds one Record per vertex label known to magt, each holding only "name".
     */
    @Override
    public List<Record> queryNodeLabel() {
        List<Record> records = new ArrayList<>();
        for (VertexLabel vertexLabel : this.magt.getVertexLabels()) {
            Record re = new Record();
            re.put("name", vertexLabel.name());
            records.add(re);
        }
        return records;
    }

    /**
     * Each Record holds the edge label name, its multiplicity enum name (for example "MULTI") and
     * whether the label is directed.
     */
    @Override
    public List<Record> queryEdgeLabel() {
        List<Record> records = new ArrayList<>();
        for (EdgeLabel edgeLabel : this.magt.getRelationTypes(EdgeLabel.class)) {
            Record re = new Record();
            re.put("name", edgeLabel.name());
            re.put("multiplicity", edgeLabel.multiplicity().name());
            re.put("isdirected", edgeLabel.isDirected());
            records.add(re);
        }
        return records;
    }

    /**
     * All entries share one transaction. An entry with a blank label or name is skipped silently.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void upsertNodes(List<NewNode> vertexList) {

        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            for (NewNode vertex : vertexList) {
                String vertexLabel = vertex.getVertexLabel();
                String vertexName = vertex.getVertexName();
                Map<String, Object> props = vertex.getProps();
                if (StringUtil.isBlank(vertexLabel) || StringUtil.isBlank(vertexName)) {
                    continue;
                }
                // Lookup by identity property only. When a match exists, the same traversal is
                // rebuilt, because the Optional only held the vertex and the properties must be
                // set through a traversal.
                Optional<Vertex> node = getVertex(g, vertexLabel, vertexName).tryNext();
                GraphTraversal<Vertex, Vertex> operation;
                if (node.isPresent()) {
                    operation = getVertex(g, vertexLabel, vertexName);
                }
                else {
                    if (StringUtil.isNotBlank(vertexLabel)) {
                        operation = g.addV(vertexLabel);
                    }
                    else {
                        operation = g.addV();
                    }
                    // Gives a new vertex its identity property, so a later upsert with label
                    // "person" and name "p1" finds it through key "person_" + VGUID.
                    operation.property(vertexLabel + "_" + VGUID, vertexName);
                }

                // A List value adds one property call per element. A LIST or SET key then gets
                // each element as a separate value, while a SINGLE key keeps only the last
                // element.
                props.forEach((k, v) -> {
                    if (v instanceof List) {
                        for (Object item : (List<Object>) v) {
                            operation.property(k, item);
                        }
                    }
                    else {
                        operation.property(k, v);
                    }
                });
                // Traversals are lazy. tryNext runs this one up to its first result, which is what
                // creates the vertex or applies the property steps.
                operation.tryNext();
            }
            // The whole list is one transaction. Any failure rolls back every entry and is
            // rethrown to the caller.
            tx.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            tx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * Each entry picks a scope. A non-blank id drops that vertex. A blank name drops every vertex,
     * or every vertex of the given label. A name drops vertices whose label-based identity key
     * equals it. An entry with every field blank therefore deletes all vertices. All drops share
     * one transaction and are rethrown on failure.
     */
    @Override
    public void dropNodes(List<NewNode> vertexList) {
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            for (NewNode vertex : vertexList) {
                if (StringUtil.isNotBlank(vertex.getVertexID())) {
                    // toList forces the lazy drop traversal to execute.
                    g.V(vertex.getVertexID()).drop().toList();
                }
                else {
                    String vertexLabel = vertex.getVertexLabel();
                    String vertexName = vertex.getVertexName();
                    if (StringUtil.isBlank(vertexName)) {
                        if (StringUtil.isBlank(vertexLabel)) {
                            g.V().drop().toList();
                        }
                        else {
                            g.V().hasLabel(vertexLabel).drop().toList();
                        }
                    }
                    else {
                        GraphTraversal<Vertex, Vertex> deleteAction;
                        if (StringUtil.isBlank(vertexLabel)) {
                            deleteAction = g.V();
                        }
                        else {
                            deleteAction = g.V().hasLabel(vertexLabel);
                        }
                        deleteAction.has(vertexLabel + "_" + VGUID, vertexName).drop().toList();
                    }
                }
            }
            tx.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            tx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * Entries missing any of the five identifying fields are skipped. So are entries whose start
     * or end vertex is not found, with no error. Only edges pointing from start to end are
     * matched, so an edge in the reverse direction is not reused. The whole list is one
     * transaction, rolled back and rethrown on failure.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void upsertEdges(List<NewEdge> edgeList) {
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            for (NewEdge edge : edgeList) {
                String startVertexLabel = edge.getStartVertexLabel();
                String startName = edge.getStartName();
                String endVertexLabel = edge.getEndVertexLabel();
                String endName = edge.getEndName();
                String edgeLabel = edge.getEdgeLabel();
                Map<String, Object> props = edge.getProps();
                if (StringUtil.isBlank(startVertexLabel) || StringUtil.isBlank(startName)
                        || StringUtil.isBlank(endVertexLabel) || StringUtil.isBlank(endName)
                        || StringUtil.isBlank(edgeLabel)) {
                    continue;
                }
                Optional<Vertex> startVertex = getVertex(g, startVertexLabel, startName).tryNext();
                Optional<Vertex> endVertex = getVertex(g, endVertexLabel, endName).tryNext();
                if (startVertex.isPresent() && endVertex.isPresent()) {
                    Object startId = startVertex.get().id();
                    Object endId = endVertex.get().id();
                    Optional<Edge> tempEdge = getEdge(g, startId, endId, edgeLabel).tryNext();
                    GraphTraversal<Vertex, Edge> operation;
                    if (tempEdge.isPresent()) {
                        operation = getEdge(g, startId, endId, edgeLabel);

                    }
                    else {
                        // Creates the edge out of the start vertex and into the end vertex. The
                        // inner g.V(endId) is resolved within the same transaction.
                        operation = g.V(startId).addE(edgeLabel).to(g.V(endId));
                    }

                    // List values expand into one property call per element, as in upsertNodes.
                    props.forEach((k, v) -> {
                        if (v instanceof List) {
                            for (Object item : (List<Object>) v) {
                                operation.property(k, item);
                            }
                        }
                        else {
                            operation.property(k, v);
                        }
                    });

                    // Running the traversal applies the property steps, or creates the edge when
                    // none existed.
                    operation.tryNext();
                }
            }
            tx.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            tx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * When all four endpoint fields are blank, it drops every edge, or every edge with the given
     * label. When only some are blank, the entry is skipped. When all four are set, edges from
     * start to end are dropped, limited to the label if one is given and with any label otherwise.
     * Missing endpoints skip the entry silently.
     */
    @Override
    public void dropEdge(List<NewEdge> edgeList) {
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            for (NewEdge edge : edgeList) {
                String startVertexLabel = edge.getStartVertexLabel();
                String startName = edge.getStartName();
                String endVertexLabel = edge.getEndVertexLabel();
                String endName = edge.getEndName();
                String edgeLabel = edge.getEdgeLabel();
                if (StringUtil.isBlank(startVertexLabel) && StringUtil.isBlank(startName)
                        && StringUtil.isBlank(endVertexLabel) && StringUtil.isBlank(endName)) {
                    if (StringUtil.isBlank(edgeLabel)) {
                        g.E().drop().toList();
                    }
                    else {
                        g.E().hasLabel(edgeLabel).drop().toList();
                    }
                }
                else {
                    if (StringUtil.isBlank(startVertexLabel) || StringUtil.isBlank(startName)
                            || StringUtil.isBlank(endVertexLabel) || StringUtil.isBlank(endName)) {
                        continue;
                    }
                    Optional<Vertex> startVertex = getVertex(g, startVertexLabel, startName).tryNext();
                    Optional<Vertex> endVertex = getVertex(g, endVertexLabel, endName).tryNext();
                    if (startVertex.isPresent() && endVertex.isPresent()) {
                        Object startId = startVertex.get().id();
                        Object endId = endVertex.get().id();
                        getEdge(g, startId, endId, edgeLabel).drop().toList();
                    }
                }
            }
            tx.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            tx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * openGraph must be called first. Otherwise gremlinUtil is null and this throws
     * NullPointerException.
     */
    @Override
    public List<Object> gremlin(String gremlin) throws Exception {
        return gremlinUtil.query(gremlin);
    }
    
    /**
     * Returns null after closeGraph has closed a graph that was not the cached one.
     */
    @Override
    public JanusGraph getGraph() {
        return this.graph;
    }

    /**
     * Returns CHECKSTR when the vertex label is not yet defined in magt's view of the schema,
     * otherwise a message naming it.
     */
    private String testVertexLabel(String vertexLabel) {
        String msg = CHECKSTR;
        if (this.magt.containsVertexLabel(vertexLabel)) {
            msg = "已定义的顶点Label ：" + vertexLabel + " ，请使用其他名称";
        }
        return msg;
    }

    /**
     * Covers both edge labels and property keys, since JanusGraph treats both as relation types
     * sharing one namespace.
     */
    private String testRelationType(String relationType) {
        String msg = CHECKSTR;
        if (this.magt.containsRelationType(relationType)) {
            msg = "已定义的边Label或属性Key ：" + relationType + " ，请使用其他名称";
        }
        return msg;
    }

    /**
     * Inverted sense compared with the other checks: it passes only when the property key already
     * exists.
     */
    private String testPropertyKey(String propertyKey) {
        String msg = CHECKSTR;
        if (!this.magt.containsPropertyKey(propertyKey)) {
            msg = "未定义的属性Key ：" + propertyKey + " ，请校验";
        }
        return msg;
    }

    /**
     * Passes only when no graph index with this exact name exists.
     */
    private String testIndex(String indexName) {
        String msg = CHECKSTR;
        if (this.magt.containsGraphIndex(indexName)) {
            msg = "已定义的索引 ： " + indexName + " ，请修改名称";
        }
        return msg;
    }

    /**
     * Checks in order: the property must exist, then, if an index name is given, the index must
     * exist and have at least one field key. Only the first field key's status is examined, and
     * anything other than ENABLED is reported. A null or empty indexName skips the index checks
     * entirely.
     */
    private String testPropAndIndex(String propName, String indexName) {
        String msg = CHECKSTR;
        if (!this.magt.containsPropertyKey(propName)) {
            msg = "未定义的属性：" + propName;
        }
        else if (indexName != null && !"".equals(indexName)) {
            if (this.magt.containsGraphIndex(indexName)) {
                JanusGraphIndex index = this.magt.getGraphIndex(indexName);
                if (index.getFieldKeys().length > 0) {
                    SchemaStatus indexStatus = index.getIndexStatus(index.getFieldKeys()[0]);
                    if (indexStatus != SchemaStatus.ENABLED) {
                        msg = indexName + " 索引状态不可用：" + indexStatus;
                    }
                }
                else {
                    msg = indexName + " 索引对应的属性键 " + propName + " 已被删除，相关索引需要重建";
                }
            }
            else {
                msg = indexName + " 索引不存在";
            }
        }
        return msg;
    }

    /**
     * Resolves an index name. It picks the first index named the lowercased base, alone or with
     * its timestamp, whose first field key is ENABLED, skipping composite indexes when isMixed is
     * true. Otherwise it builds a new name, e.g. "UserIdx" becomes "useridx" plus a 14-digit
     * yyyyMMddHHmmss timestamp.
     */
    private String getIndexName(String indexBaseName, int labelType, boolean isMixed) {

        indexBaseName = indexBaseName.toLowerCase();

        Iterable<JanusGraphIndex> indexs;
        if (labelType == 1) {
            // edge
            indexs = this.magt.getGraphIndexes(Edge.class);
        }
        else {
            // vertex
            indexs = this.magt.getGraphIndexes(Vertex.class);
        }

        // Taken once per call. Two calls within the same second that find no reusable index
        // produce the same new name.
        String nowTime = LocalDateTime.now().format(dtf);

        String indexName = indexBaseName + nowTime;

        for (JanusGraphIndex index : indexs) {
            // The base name itself, or the base name followed by the 14-digit timestamp, so the base
            // "name" does not match an index called "nickname" or "idxname...".
            if (index.name().equals(indexBaseName) || index.name().matches(Pattern.quote(indexBaseName) + "\\d{14}")) {
                // An index with no field keys, or whose first key is not ENABLED, is never reused.
                // For example, base "UserIdx" with only a DISABLED "useridx" yields "useridx" plus
                // the current timestamp. Every caller in this class passes isMixed true, so
                // composite indexes are always skipped.
                if (index.getFieldKeys().length > 0 && SchemaStatus.ENABLED == index.getIndexStatus(index.getFieldKeys()[0])) {
                    if (index.isCompositeIndex()) {
                        if (isMixed) {
                            continue;
                        }
                    }
                    indexName = index.name();
                    break;
                }
            }
        }

        return indexName;
    }

    /**
     * Uses its own management transaction rather than magt. Every registered instance except the
     * one JanusGraph marks "(current)" is force-closed, and the commit persists those closures.
     */
    private void clearOpenInstances() {
        logger.debug("----------打印实例----------");
        JanusGraphManagement mgmt = this.graph.openManagement();
        Set<String> openIns = mgmt.getOpenInstances();
        openIns.forEach(ins -> {
            logger.debug("实例名称：" + ins);
            if (!ins.contains("(current)")) {
                mgmt.forceCloseInstance(ins);
            }
        });
        mgmt.commit();
    }

    /**
     * Requires the graph to be a StandardJanusGraph, or the cast throws ClassCastException. Every
     * open transaction of the graph is rolled back, which includes magt's and any uncommitted work
     * from other threads.
     */
    private void closeTrans() {
        StandardJanusGraph sgraph = (StandardJanusGraph) this.graph;
        for (JanusGraphTransaction tx : sgraph.getOpenTransactions()) {
            tx.rollback();
        }
    }

    /**
     * 获取顶点实例
     * @param g
     * @param vertexLabel
     * @param vertexName
     */
    private GraphTraversal<Vertex, Vertex> getVertex(GraphTraversalSource g, String vertexLabel, String vertexName) {
        // Matches on the identity property alone, with no hasLabel step, but the key itself embeds
        // the label. The traversal is returned unexecuted, so callers decide whether to read,
        // modify or drop.
        return g.V().has(vertexLabel + "_" + VGUID, vertexName);
    }

    /**
     * 获取边实例
     */
    private GraphTraversal<Vertex, Edge> getEdge(GraphTraversalSource g, Object startId, Object endId,
            String edgeLabel) {
        // Walks the start vertex's out-edges to their in-vertex, keeps those whose id is endId,
        // and selects the labelled edge back out. A blank edgeLabel matches edges of any label.
        GraphTraversal<Vertex, Edge> operation;
        if (StringUtil.isBlank(edgeLabel)) {
            operation = g.V(startId).outE().as("edge").inV().hasId(endId).select("edge");
        }
        else {
            operation = g.V(startId).outE().hasLabel(edgeLabel).as("edge").inV().hasId(endId).select("edge");
        }
        return operation;
    }
}
