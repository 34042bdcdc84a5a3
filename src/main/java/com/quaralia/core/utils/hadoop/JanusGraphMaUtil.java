/*
 * Wraps one JanusGraph instance and a long-lived management handle, magt, to define schema (vertex
 * labels, property keys, edge labels, composite and mixed indexes) and to load, upsert, update and
 * delete vertices and edges in batches. Callers get an object from getInstance and call openGraph
 * before anything else, then closeManagement or closeGraph when done. The shared magt handle
 * serves the name checks made before schema changes and the listing methods. Each schema change
 * opens its own management instance, and each data batch opens its own transaction that either
 * commits the whole batch or rolls it all back. Index builds and removals walk the index through
 * its status states, polling until each state is reached, and then replace magt with a fresh
 * handle.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.gesimpl.ConfigUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.EdgeLabel;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.Multiplicity;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.RelationType;
import org.janusgraph.core.SchemaViolationException;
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

/**
 * Janusgraph管理库相关API
 *
 */
public class JanusGraphMaUtil {

    private static final Logger logger = Logger.getLogger(JanusGraphMaUtil.class);

    private JanusGraphMaUtil INSTANCE = null;

    // 图实例
    private JanusGraph graph;
    // 管理实例
    private JanusGraphManagement magt;
    // 图名称
    private String graphName;
    // HBase URL
    private String hBaseUrl;
    // ES URL
    private String esHostName;

    /**
     * Set only through the five-argument constructor and null otherwise. It is handed with
     * sslPassword to JanusGraphUtil.createInstance when the graph is opened.
     */
    private String sslUserName;

    private String sslPassword;

    /**
     * Formats the current time as a 14-digit timestamp, which getIndexName appends to build new
     * index names.
     */
    private static DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Sentinel that the test* checks return when a check passes. Any other return value is a
     * readable reason for the failure, so callers compare with CHECKSTR.equals.
     */
    private static String CHECKSTR = ConstantVal.CHECKSTR;
    // 保留字段，区分vertexlabel
    private static String VLABEL = ConstantVal.VLABEL;
    // 保留字段，区分edgelabel
    private static String ELABEL = ConstantVal.ELABEL;
    // 保留字段，区分vertexguid
    private static String VGUID = ConstantVal.VGUID;

    /**
     * 获取JanusGraphMaUtil实例
     *
     */
    public static JanusGraphMaUtil getInstance(String graphName, String hBaseUrl, String esHostName) {
        // The SSL constructor is chosen only when both credentials are non-blank; if either is
        // blank, neither is kept. Each call builds a new object, so separate callers never share
        // graph or magt.
        String sslusername = ConfigUtils.getConfigValue("epointframe", "sslUserName");
        String sslPassword = ConfigUtils.getConfigValue("epointframe", "sslPassword");
        if (StringUtil.isNotBlank(sslusername) && StringUtil.isNotBlank(sslPassword)) {
            return new JanusGraphMaUtil(graphName, hBaseUrl, esHostName, sslusername, sslPassword);
        }
        else {
            return new JanusGraphMaUtil(graphName, hBaseUrl, esHostName);
        }
    }

    /**
     * 构造方法
     *
     */
    private JanusGraphMaUtil(String graphName, String hBaseUrl, String esHostName) {
        this.graphName = graphName;
        this.hBaseUrl = hBaseUrl;
        this.esHostName = esHostName;
    }

    /**
     * 构造方法
     *
     */
    private JanusGraphMaUtil(String graphName, String hBaseUrl, String esHostName, String sslUserName,
                             String sslPassword) {
        this.graphName = graphName;
        this.hBaseUrl = hBaseUrl;
        this.esHostName = esHostName;
        this.sslUserName = sslUserName;
        this.sslPassword = sslPassword;
    }

    /**
     * 打开图和管理实例
     *
     */
    public void openGraph() {
        if (graph == null) {
            // 打开图
            logger.info("开启图...");

            // An already opened graph is reused, so repeated openGraph calls do not reopen it. The
            // SSL fields are null here unless the SSL constructor was used.
            graph = JanusGraphUtil.createInstance(hBaseUrl, esHostName, graphName, sslUserName, sslPassword);
        }
        if (magt == null) {
            logger.info("开启管理实例...");
            // magt stays open across calls and is what the test*, show* and getIndexName methods
            // read. Only closeManagement commits it.
            magt = graph.openManagement();
        }
    }

    /**
     * 关闭管理实例
     *
     */
    public void closeManagement() {
        try {
            if (magt != null) {
                logger.info("关闭管理实例...");
                // Committing ends magt. The finally block clears the field even if the commit
                // throws, so a later openGraph opens a new handle.
                magt.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            magt = null;
        }
    }

    /**
     * 关闭图和管理实例
     *
     */
    public void closeGraph() {
        try {
            if (graph != null) {
                logger.info("关闭图...");
                // magt is not committed here, only cleared along with graph in the finally block.
                // Call closeManagement first if its commit is wanted.
                graph.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            magt = null;
            graph = null;
        }
    }

    /**
     * 删除图
     *
     */
    public void dropGraph() {
        if (graph != null) {
            try {
                logger.info("删除图...");
                // Removes the graph's stored data through the factory. The graph and magt fields
                // stay set, so the object still refers to the dropped graph until closeGraph
                // clears them.
                JanusGraphFactory.drop(graph);
            }
            catch (BackendException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清理已开启但过期的实例
     *
     */
    public void clearOpenInstances() {
        logger.info("----------打印实例----------");
        // Uses its own management instance rather than magt, so graph must be open but magt need
        // not be. The instance id marked "(current)" is kept, every other listed instance is
        // force-closed, and the closures take effect on commit.
        JanusGraphManagement mgmt = graph.openManagement();
        Set<String> openIns = mgmt.getOpenInstances();
        openIns.forEach(ins -> {
            logger.info("实例名称：" + ins);
            if (ins.contains("(current)")) {
            }
            else {
                mgmt.forceCloseInstance(ins);
            }
        });
        mgmt.commit();
    }

    /**
     * 定义顶点标签
     *
     */
    public void createVertexLabel(String vertexLabel) {
        JanusGraphManagement management;
        // testVertexLabel reads magt, so openGraph must run first. The label is created only when
        // the check returns CHECKSTR; an existing label is just logged.
        String msg = testVertexLabel(vertexLabel);
        if (CHECKSTR.equals(msg)) {
            management = graph.openManagement();
            try {
                // make defines the label in this management transaction and commit publishes it.
                // On any failure the rollback leaves the schema unchanged and the error is only
                // printed, so the caller sees no exception.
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
     * 根据Label获取属性
     *
     * @return
     */
    public Record getVertexInfoByName(String vertexName) {
        Map<Object, Object> vertexMap = new HashMap<>(1);
        if (StringUtil.isNotBlank(vertexName)) {
            // Only prints the vertices carrying this label to standard output; the method returns
            // null in every case. On a graph with no edges, g.E().next() throws
            // NoSuchElementException before the print runs.
            JanusGraphTransaction tx = graph.newTransaction();

            GraphTraversalSource g = tx.traversal();
            Edge edge = g.E().next();

            // 根据名称查询属性
            System.out.println("lsts:" + g.V().hasLabel(vertexName).toList());
        }

        return null;
    }

    /**
     * 插入节点
     *
     * @param vertexLabel
     * @param nodes
     * @return
     */
    public boolean insertNode(String vertexLabel, List<Record> nodes, boolean isUseDefaultLabel) {
        boolean rst = true;
        // A blank label, a null list or an empty list returns false at once without touching the
        // graph.
        if (!StringUtil.isBlank(vertexLabel) && nodes != null && nodes.size() > 0) {
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                nodes.forEach(node -> {
                    GraphTraversal<Vertex, Vertex> addActiontmp = null;
                    // With isUseDefaultLabel true, the vertex also gets a VLABEL property holding
                    // the same label name. The upsert and delete methods filter on that property;
                    // without it, only the real vertex label is set.
                    if (!isUseDefaultLabel) {
                        addActiontmp = g.addV(vertexLabel);
                    }
                    else {
                        addActiontmp = g.addV(vertexLabel).property(VLABEL, vertexLabel);
                    }
                    final GraphTraversal<Vertex, Vertex> addAction = addActiontmp;
                    // Every non-blank record key becomes a vertex property with its value passed
                    // through unchanged. If a value does not fit the key's schema, the traversal
                    // throws and the whole batch rolls back.
                    node.forEach((k, v) -> {
                        if (!StringUtil.isBlank(k)) {
                            addAction.property(k, v);
                        }
                    });

                    // tryNext runs the traversal; until then, addV and property only add steps.
                    addAction.tryNext();
                });
                // One commit covers the whole list: a failure on any record rolls back every
                // vertex of the batch, and the method returns false.
                tx.commit();
            }
            catch (Exception e) {
                rst = false;
                logger.error("插入点失败！Label为" + vertexLabel + " ，点个数为" + nodes.size(), e);
                tx.rollback();
            }
        }
        else {
            rst = false;
            logger.error("调用方法insertNode，插入点传参存在问题！");
        }
        return rst;
    }

    /**
     * 定义属性键
     *
     * @param propertyKey
     * @param dataType
     * @param type
     */
    public void createPropertyKey(String propertyKey, Class<?> dataType, int type) {
        JanusGraphManagement management;
        // testRelationType asks magt about any relation type, so a name already used by an edge
        // label also blocks a property key of that name.
        String msg = testRelationType(propertyKey);
        if (CHECKSTR.equals(msg)) {
            management = graph.openManagement();
            try {
                Cardinality cardinality;
                // type selects the cardinality: 1 gives LIST, 2 gives SET, and any other value,
                // including 0, gives SINGLE. For example, createPropertyKey("tag", String.class,
                // 2) makes a SET key of strings.
                switch (type) {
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
                // The key is created with its data class and cardinality in one make call and
                // published on commit. A failure is rolled back and only printed.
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
     * 定义连接标签
     *
     */
    public void createEdgeLabel(String edgeLabel, int type) {
        JanusGraphManagement management;
        String msg = testRelationType(edgeLabel);
        if (CHECKSTR.equals(msg)) {
            management = graph.openManagement();
            try {
                Multiplicity multiplicity;
                // type selects the multiplicity: 1 SIMPLE, 2 MANY2ONE, 3 ONE2MANY, 4 ONE2ONE, and
                // any other value MULTI. So createEdgeLabel("knows", 0) permits several parallel
                // edges between the same pair of vertices.
                switch (type) {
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
     * 插入边
     *
     * @param edgeLabel
     * @param edges
     * @return
     */
    public boolean insertEdge(String edgeLabel, List<Record> edges) {
        boolean rst = true;
        if (!StringUtil.isBlank(edgeLabel) && edges != null && edges.size() > 0) {
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                edges.forEach(node -> {
                    // Each record must carry from and to keys whose values getLong reads as vertex
                    // ids. A missing key or an unknown id throws, and the outer catch turns that
                    // into a rollback of the whole batch and a false result.
                    if (!node.containsKey("from")) {
                        throw new RuntimeException("检测到此数据:" + node + "不包含名字为from的key");
                    }
                    if (!node.containsKey("to")) {
                        throw new RuntimeException("检测到此数据:" + node + "不包含名字为to的key");
                    }
                    // isExistLabel checks each endpoint in its own short transaction, so every
                    // edge costs two extra lookups before it is added.
                    if (!isExistLabel(node.getLong("from"))) {
                        throw new RuntimeException("检测到id为:" + node.getLong("from") + " 的点不存在!");
                    }
                    if (!isExistLabel(node.getLong("to"))) {
                        throw new RuntimeException("检测到id为:" + node.getLong("to") + " 的点不存在!");
                    }
                    // from and to take traversals that look up the endpoints by id inside this
                    // batch's transaction.
                    final GraphTraversal<Edge, Edge> addAction = g.addE(edgeLabel)
                            .from(g.V(node.getLong("from")))
                            .to(g.V(node.getLong("to")));
                    // All non-blank keys are copied, including from and to. Each edge therefore
                    // also stores its endpoint ids as properties named from and to.
                    node.forEach((k, v) -> {
                        if (!StringUtil.isBlank(k)) {
                            addAction.property(k, v);
                        }
                    });
                    addAction.tryNext();
                });
                tx.commit();
            }
            catch (Exception e) {
                rst = false;
                e.printStackTrace();
                tx.rollback();
            }
        }
        else {
            rst = false;
            logger.error("调用方法insertEdge，插入边传参存在问题！");
        }
        return rst;
    }

    /**
     * 是否存在此顶点
     *
     * @param id
     * @return
     */
    private boolean isExistLabel(long id) {
        // Returns whether a vertex with this id exists. A lookup failure is logged and reported as
        // false, which insertEdge then treats like a missing vertex.
        boolean rst = false;
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            rst = g.V(id).tryNext().isPresent();
            tx.commit();
        }
        catch (Exception e) {
            rst = false;
            logger.error("检验id为: " + id + " 的点失败,请联系管理员!", e);
            tx.rollback();
        }

        return rst;
    }

    /**
     * Returns CHECKSTR when magt knows no vertex label of that name; otherwise it returns a
     * message saying the name is taken.
     */
    private String testVertexLabel(String vertexLabel) {
        String msg = CHECKSTR;
        if (magt.containsVertexLabel(vertexLabel)) {
            msg = "已定义的顶点Label ：" + vertexLabel + " ，请使用其他名称";
        }
        return msg;
    }

    private String testRelationType(String relationType) {
        String msg = CHECKSTR;
        if (magt.containsRelationType(relationType)) {
            msg = "已定义的边Label或属性Key ：" + relationType + " ，请使用其他名称";
        }
        return msg;
    }

    /**
     * Works the opposite way from the other checks: CHECKSTR here means the property key does
     * exist, which is what index building needs.
     */
    private String testPropertyKey(String propertyKey) {
        String msg = CHECKSTR;
        if (!magt.containsPropertyKey(propertyKey)) {
            msg = "未定义的属性Key ：" + propertyKey + " ，请校验";
        }
        return msg;
    }

    /**
     * 检测索引名
     *
     * @param indexName
     * @return
     */
    private String testIndex(String indexName) {
        // CHECKSTR means no graph index of that name exists yet. buildIndex needs that result,
        // while deleteIndex acts only when the result is anything else.
        String msg = CHECKSTR;
        if (magt.containsGraphIndex(indexName)) {
            msg = "已定义的索引 ： " + indexName + " ，请修改名称";
        }
        return msg;
    }

    /**
     * 检测属性及索引
     *
     * @param propName
     * @param indexName
     * @return
     */
    public String testPropAndIndex(String propName, String indexName) {
        // The checks run in order and stop at the first failure: missing property key, then, only
        // when an index name is given, missing index, an index with no field keys, or a first key
        // whose status is not ENABLED. A null or empty indexName checks the property alone.
        String msg = CHECKSTR;
        if (!magt.containsPropertyKey(propName)) {
            msg = "未定义的属性：" + propName;
        }
        else if (indexName != null && !"".equals(indexName)) {
            if (magt.containsGraphIndex(indexName)) {
                JanusGraphIndex index = this.magt.getGraphIndex(indexName);
                if (index.getFieldKeys().length > 0) {
                    // Only the first field key's status is read, so the states of any further keys
                    // in the index are not looked at.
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
     * 获取可用的索引名称
     *
     * @param indexType:1为边索引；其他为顶点索引
     */
    public String getIndexName(String indexBaseName, int indexType, boolean isMixed) {
        // The base is lowercased, and indexes match by substring, so a base of "name" also matches
        // an index called "username1".
        indexBaseName = indexBaseName.toLowerCase();
        Iterable<JanusGraphIndex> indexs;
        if (indexType == 1) {
            indexs = magt.getGraphIndexes(Edge.class);
        }
        else {
            indexs = magt.getGraphIndexes(Vertex.class);
        }

        // This is the result when nothing matches: the lowercased base followed by the 14-digit
        // timestamp from dtf, so the name changes every second.
        String nowTime = LocalDateTime.now().format(dtf);
        String indexName = indexBaseName + nowTime;
        // Returns the first listed index whose name contains the base and whose first key is
        // ENABLED. When isMixed is true, composite indexes are passed over. For example, with only
        // an enabled composite "age1" present, base "age" yields "age1" when isMixed is false, but
        // "age" plus a timestamp when it is true.
        for (JanusGraphIndex index : indexs) {
            if (index.name().contains(indexBaseName)
                    && index.getFieldKeys().length > 0
                    && SchemaStatus.ENABLED == index.getIndexStatus(index.getFieldKeys()[0])) {
                if (index.isCompositeIndex() && isMixed) { // 需要混合索引时跳过复杂索引
                    continue;
                }
                else {
                    indexName = index.name();
                    break;
                }
            }
        }
        return indexName;
    }

    /**
     * 更新顶点标签
     *
     */
    public void updateVertexLabel(Map<String, String> vertexLabels) {
        // Keys are current label names and values the new names, so {"person":"people"} renames
        // person. Names that are not found are skipped silently.
        JanusGraphManagement management = graph.openManagement();
        try {
            boolean mark = false;
            for (Map.Entry<String, String> entry : vertexLabels.entrySet()) {
                if (management.containsVertexLabel(entry.getKey())) {
                    VertexLabel node = management.getVertexLabel(entry.getKey());
                    management.changeName(node, entry.getValue());
                    mark = true;
                }
            }
            // The commit runs only when at least one rename was made.
            if (mark) {
                management.commit();
                logger.info("更新点Label");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            management.rollback();
        }
    }

    /**
     * 删除属性键
     *
     * @param propertyKey
     */
    public void dropPropertyKey(String propertyKey) {
        // Existence is checked against magt, but the removal goes through a new management
        // instance. Nothing is caught here, so a failed remove or commit reaches the caller.
        if (magt.containsPropertyKey(propertyKey)) {
            JanusGraphManagement management = graph.openManagement();
            management.getPropertyKey(propertyKey).remove();
            management.commit();
        }
    }

    /**
     * 更新边Label及属性Key
     *
     */
    public void updateRelationTypes(Map<String, String> relationTypes) {
        // Same old-to-new renaming as updateVertexLabel but over relation types, so one map can
        // rename edge labels and property keys together.
        JanusGraphManagement management = graph.openManagement();
        try {
            boolean mark = false;
            for (Map.Entry<String, String> entry : relationTypes.entrySet()) {
                if (management.containsRelationType(entry.getKey())) {
                    RelationType relationType = management.getRelationType(entry.getKey());
                    management.changeName(relationType, entry.getValue());
                    mark = true;
                }
            }
            if (mark) {
                management.commit();
                logger.info("更新边Label和属性Key");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            management.rollback();
        }
    }

    /**
     * 创建索引
     *
     * @param indexType：1为复杂索引,0为混合索引
     */
    public void buildIndex(String indexName,
                           String propertyName,
                           int labelType,
                           int strType,
                           int indexType,
                           boolean isUnique) {
        // 检测(唯一)索引名
        String indexMsg = testIndex(indexName);
        // Both checks read magt: the index name must be unused and the property key must exist.
        // Otherwise only a log line is written.
        String propertyMsg = testPropertyKey(propertyName);
        if (CHECKSTR.equals(indexMsg) && CHECKSTR.equals(propertyMsg)) {
            // Rolls back every open graph transaction before the index is defined, which discards
            // any uncommitted changes they hold.
            closeTrans();
            JanusGraphManagement management = graph.openManagement();
            try {
                PropertyKey propertyKey = management.getPropertyKey(propertyName);
                JanusGraphManagement.IndexBuilder builder;
                // Edge和Vertex两种索引
                if (labelType == 1) {
                    // labelType 1 indexes edges; any other value indexes vertices.
                    builder = management.buildIndex(indexName, Edge.class);
                }
                else {
                    builder = management.buildIndex(indexName,
                            Vertex.class);
                }

                // 复杂索引不支持字符串分词
                if (indexType == 1) {
                    // indexType 1 adds the key plainly for a composite index, and strType is
                    // ignored on this path.
                    builder.addKey(propertyKey);
                }
                else {
                    // 混合索引可支持字符串分词
                    switch (strType) {
                        // For a mixed index, strType picks the string mapping: 1 STRING, 2 TEXT, 3
                        // TEXTSTRING, and anything else no explicit mapping. For example,
                        // indexType 0 with strType 2 indexes the key as full text.
                        case 1:
                            builder.addKey(propertyKey, Mapping.STRING.asParameter());
                            break;
                        case 2:
                            builder.addKey(propertyKey, Mapping.TEXT.asParameter());
                            break;
                        case 3:
                            builder.addKey(propertyKey, Mapping.TEXTSTRING.asParameter());
                            break;
                        default:
                            builder.addKey(propertyKey);
                            break;
                    }
                }

                // 唯一索引约束
                if (isUnique) {
                    // unique adds a uniqueness constraint on the indexed value.
                    builder.unique();
                }

                if (indexType == 1) {
                    builder.buildCompositeIndex();
                }
                else {
                    // buildMixedIndex takes the name of the backing index store, and graphName is
                    // passed as that name.
                    builder.buildMixedIndex(graphName);
                }

                // 注册到索引
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.REGISTER_INDEX).get();
                // REGISTER_INDEX is requested and committed first. The await then polls every 30
                // seconds, for at most 5 minutes, until the index reports REGISTERED, and only
                // after that is the index enabled.
                management.commit();

                // 等待注册完成
                ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.REGISTERED)
                        .pollInterval(30L, ChronoUnit.SECONDS)
                        .timeout(5L, ChronoUnit.MINUTES)
                        .call();

                // 添加进索引
                management = graph.openManagement();
                // Enabling runs in a new management instance because the previous one was
                // committed. The second await polls the same way until ENABLED, and its report is
                // logged.
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.ENABLE_INDEX).get();
                management.commit();

                // 等待索引可用
                GraphIndexStatusReport result = ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.ENABLED)
                        .pollInterval(30L, ChronoUnit.SECONDS)
                        .timeout(5L, ChronoUnit.MINUTES)
                        .call();
                logger.info("新定义的索引 ：" + indexName + "状态:" + result);
            }
            catch (Exception e) {
                // A failure in either phase rolls back only the current management instance, so a
                // registration committed before the failure stays in place.
                e.printStackTrace();
                management.rollback();
            }
            // magt is reassigned to a newly opened handle on both success and failure, so later
            // checks run against that new management instance.
            magt = graph.openManagement();
        }
        else {
            logger.info("已定义的索引 ：" + indexName + " ，或未定义的属性Key ：" + propertyName);
        }
    }

    /**
     * 创建组合索引
     *
     * @param propertyNames
     */
    public void buildCombIndex(String indexName, List<String> propertyNames, int labelType, boolean isUnique) {
        // The build goes ahead only if the index name is unused and every listed property key
        // exists; the loop stops at the first missing key. An empty list passes this check.
        boolean mark = true;
        if (!CHECKSTR.equals(testIndex(indexName))) {
            mark = false;
        }
        for (String propertyName : propertyNames) {
            if (!CHECKSTR.equals(testPropertyKey(propertyName))) {
                mark = false;
                break;
            }
        }
        if (mark) {
            closeTrans();
            JanusGraphManagement management = graph.openManagement();
            try {
                JanusGraphManagement.IndexBuilder builder;
                // Edge和Vertex两种复杂索引
                if (labelType == 1) {
                    builder = management.buildIndex(indexName, Edge.class);
                }
                else {
                    builder = management.buildIndex(indexName,
                            Vertex.class);
                }

                // Keys are added in list order, each looked up again in this management instance
                // rather than through magt.
                for (String propertyName : propertyNames) {
                    PropertyKey propertyKey = management.getPropertyKey(propertyName);
                    builder.addKey(propertyKey);
                }

                if (isUnique) {
                    builder.unique();
                }

                // The index is always composite here, with no mixed path. The same register,
                // await, enable, await sequence as in buildIndex follows.
                builder.buildCompositeIndex();

                // 注册到索引
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.REGISTER_INDEX).get();
                management.commit();

                // 等待注册完成
                ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.REGISTERED)
                        .pollInterval(30L, ChronoUnit.SECONDS)
                        .timeout(5L, ChronoUnit.MINUTES)
                        .call();

                // 添加进索引
                management = graph.openManagement();
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.ENABLE_INDEX).get();
                management.commit();

                // 等待索引可用
                ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.ENABLED)
                        .pollInterval(30L, ChronoUnit.SECONDS)
                        .timeout(5L, ChronoUnit.MINUTES)
                        .call();
                logger.info("新定义的组合索引 ：" + indexName);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
            this.magt = graph.openManagement();
        }
        else {
            logger.info("已定义的索引 ：" + indexName + " ，或存在未定义的属性Key");
        }
    }

    /**
     * 删除索引
     *
     * @param indexName
     */
    public void deleteIndex(String indexName) {
        // Acts only when testIndex reports the name as taken, meaning the index exists. An unknown
        // name does nothing and logs nothing.
        String msg = testIndex(indexName);
        if (!CHECKSTR.equals(msg)) {
            closeTrans();
            JanusGraphManagement management = graph.openManagement();
            try {
                // 设置索引不可用
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.DISABLE_INDEX).get();
                // DISABLE_INDEX is committed first and polled every minute, for at most 30
                // minutes, until DISABLED. REMOVE_INDEX is then requested and committed in a new
                // management instance.
                management.commit();

                // 等待索引状态不可用
                ManagementSystem.awaitGraphIndexStatus(graph, indexName)
                        .status(SchemaStatus.DISABLED)
                        .pollInterval(1L, ChronoUnit.MINUTES)
                        .timeout(30L, ChronoUnit.MINUTES)
                        .call();
                // 删除索引
                management = graph.openManagement();
                management.updateIndex(management.getGraphIndex(indexName), SchemaAction.REMOVE_INDEX).get();
                management.commit();
                logger.info("已删除索引 ：" + indexName);
            }
            catch (Exception e) {
                e.printStackTrace();
                management.rollback();
            }
            this.magt = graph.openManagement();
        }
    }

    /**
     * 关闭tx
     *
     */
    private void closeTrans() {
        // The cast requires a StandardJanusGraph, which can list its open transactions. Each
        // listed transaction is rolled back, including ones begun by other callers on this graph.
        StandardJanusGraph sgraph = (StandardJanusGraph) graph;
        for (JanusGraphTransaction tx : sgraph.getOpenTransactions()) {
            tx.rollback();
        }
    }

    /**
     * 插入唯一标识
     *
     * @param vertexLabel
     * @param guids
     * @return
     */
    public boolean upsertGuid(String vertexLabel, List<String> guids, int first) {
        boolean rst = true;
        if (!StringUtil.isBlank(vertexLabel) && guids != null && guids.size() > 0) {
            // The guid property name is built per label, so label "person" gives "person_"
            // followed by VGUID, and each label keeps its own guid key.
            String guidName = vertexLabel + "_" + VGUID;
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                guids.forEach(guid -> {
                    // addV without an argument gives the graph's default vertex label. The label
                    // passed to this method is stored only in the VLABEL property, and next runs
                    // each insert immediately.
                    g.addV().property(VLABEL, vertexLabel).property(guidName, guid).next();
                });
                tx.commit();
            }
            catch (SchemaViolationException e) {
                // 出现一条数据重复，提交异常为整体异常（含重复或非重复），无法精准定位哪条数据重复，只能循环处理
                logger.warn("遇到重复数据，暂时舍弃此批事务，起始点：" + first);
                // A schema violation, such as a duplicate value under a unique index, discards the
                // whole batch but still returns true. first appears only in the log, to identify
                // which batch was dropped.
                tx.rollback();
            }
            catch (Exception e) {
                // Any other failure also rolls back the batch, but returns false.
                tx.rollback();
                rst = false;
                logger.error("创建唯一标识失败！" + "Label为" + vertexLabel + " ，点个数为" + guids.size());
                e.printStackTrace();
            }
        }
        else {
            rst = false;
            logger.error("调用方法upsertGuid,创建唯一标识传参存在问题！");
        }
        return rst;
    }

    /**
     * 插入唯一标识，并根据证件号推算性别属性
     *
     * @param vertexLabel
     * @param guids
     * @return
     */
    public boolean upsertGuidJp(String vertexLabel, List<String> guids, int first) {
        boolean rst = true;
        if (!StringUtil.isBlank(vertexLabel) && guids != null && guids.size() > 0) {
            String guidName = vertexLabel + "_" + VGUID;
            // The extra property is named after the label plus "_XB", next to the guid property.
            String xbName = vertexLabel + "_XB";
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                guids.forEach(guid -> {
                    int xb = 1;
                    try {
                        // Takes the digit at index 16 of an 18-character guid, or at index 14 of a
                        // 15-character one, and maps odd to 1 and even to 2: digit 7 gives 2 - 1 =
                        // 1 and digit 4 gives 2 - 0 = 2. Other lengths, or a non-digit in that
                        // position, keep the default 1, because the parse error is swallowed. The
                        // value is stored as a string.
                        if (guid.length() == 18) {
                            xb = 2 - Integer.parseInt(String.valueOf(guid.charAt(16))) % 2;
                        }
                        else if (guid.length() == 15) {
                            xb = 2 - Integer.parseInt(String.valueOf(guid.charAt(14))) % 2;
                        }
                    }
                    catch (Exception e1) {

                    }
                    g.addV().property(VLABEL, vertexLabel).property(guidName, guid)
                            .property(xbName, String.valueOf(xb)).next();
                });
                tx.commit();
            }
            catch (SchemaViolationException e) {
                // 出现一条数据重复，提交异常为整体异常（含重复或非重复），无法精准定位哪条数据重复，只能循环处理
                logger.warn("遇到重复数据，暂时舍弃此批事务，起始点：" + first);
                tx.rollback();
            }
            catch (Exception e) {
                tx.rollback();
                rst = false;
                logger.error("创建唯一标识失败！" + "Label为" + vertexLabel + " ，点个数为" + guids.size());
                e.printStackTrace();
            }
        }
        else {
            rst = false;
            logger.error("调用方法upsertGuid,创建唯一标识传参存在问题！");
        }
        return rst;
    }

    /**
     * 插入更新节点
     *
     * @param vertexLabel
     * @param params
     * @return
     */
    public boolean upsertNode(String vertexLabel, Map<String, Map<String, Object>> params) {
        boolean rst = true;
        if (!StringUtil.isBlank(vertexLabel) && params != null && params.size() > 0) {
            // params maps each guid to the property values for its vertex. The guid property name
            // follows the same label_VGUID pattern as upsertGuid.
            String guidName = vertexLabel + "_" + VGUID;
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                // 根据guid进行判断，存在则更新节点，不存在则插入节点
                params.forEach((guid, content) -> {
                    // The insert branch is built first, with VLABEL, guid and all content
                    // properties. It runs only if coalesce falls through to it.
                    GraphTraversal<Vertex, Vertex> addAction = g.addV()
                            .property(VLABEL, vertexLabel)
                            .property(guidName, guid);
                    content.forEach((key, value) -> addAction.property(key, value));

                    // fold gathers the vertices found by VLABEL and guid into one list. unfold in
                    // this update branch emits them and sets content on each; when the list is
                    // empty it emits nothing, so coalesce moves on to the insert branch. For
                    // example, guid g1 with no match creates one vertex, and a later call with g1
                    // updates that vertex instead.
                    GraphTraversal<Vertex, Vertex> updateAction = __.unfold();
                    content.forEach((key, value) -> updateAction.property(key, value));

                    // 根据属性判断是否存在,fold将查询结果打包为集合，通过coalesce选择更新或插入
                    g.V().has(VLABEL, vertexLabel).has(guidName, guid).fold()
                            .coalesce(updateAction, addAction)
                            .tryNext();
                });
                tx.commit();

            }
            catch (Exception e) {
                rst = false;
                logger.error("插入更新点失败！" + "Label为" + vertexLabel + " ，点个数为" + params.size());
                e.printStackTrace();
                tx.rollback();
            }
        }
        else {
            rst = false;
            logger.error("调用方法upsertNode，插入更新点传参存在问题！");
        }
        return rst;
    }

    /**
     * 更新节点属性
     *
     * @param vertexLabel
     * @param params
     * @return
     */
    public boolean updateNodeProperty(String vertexLabel, Map<String, Record> params) {
        boolean rst = true;
        if (!StringUtil.isBlank(vertexLabel) && params != null && params.size() > 0) {
            JanusGraphTransaction tx = graph.newTransaction();
            GraphTraversalSource g = tx.traversal();
            try {
                params.forEach((guid, content) -> {
                    // The map key is used as a vertex id, and hasLabel checks the real vertex
                    // label, not the VLABEL property. An id with no matching vertex makes tryNext
                    // return empty, and that entry is skipped without error.
                    GraphTraversal<Vertex, Vertex> updateAction = g.V(guid).hasLabel(vertexLabel);
                    // 当前结点更新属性
                    content.forEach((key, value) -> updateAction.property(key, value));
                    updateAction.tryNext();
                });

                tx.commit();
            }
            catch (Exception e) {
                rst = false;
                logger.error("更新点失败！" + "Label为" + vertexLabel + " ，点个数为" + params.size());
                e.printStackTrace();
                tx.rollback();
            }
        }
        else {
            rst = false;
            logger.error("调用方法upsertNodeProperty，更新点传参存在问题！");
        }
        return rst;
    }

    /**
     * 删除节点
     * @param vertexLabel
     * @param nodes
     */
    public void deleteNode(String vertexLabel, List<Map<String, Object>> nodes) {
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            // A blank label drops every vertex in the graph. A label with a null or empty list
            // drops all vertices whose VLABEL equals it. Otherwise each map adds has filters on
            // top of VLABEL, so {"city":"A"} drops only the vertices with city A.
            if (StringUtil.isBlank(vertexLabel)) {
                g.V().drop().toList();
            }
            else if (nodes == null || nodes.size() <= 0) {
                g.V().has(VLABEL, vertexLabel).drop().toList();
            }
            else {
                nodes.forEach(node -> {
                    GraphTraversal<Vertex, Vertex> deleteAction = g.V().has(VLABEL, vertexLabel);
                    node.forEach((k, v) -> deleteAction.has(k, v));
                    deleteAction.drop().toList();
                });
            }

            // All drops commit together. Any failure rolls back everything and is only logged,
            // because the method returns nothing.
            tx.commit();
        }
        catch (Exception e) {
            logger.error("删除点失败！");
            e.printStackTrace();
            tx.rollback();
        }
    }

    /**
     * 删除节点属性
     * @param vertexLabel
     * @param params
     * @param properties
     */
    public void deleteNProperty(String vertexLabel, Map<String, Object> params, String[] properties) {
        JanusGraphTransaction tx = graph.newTransaction();
        GraphTraversalSource g = tx.traversal();
        try {
            GraphTraversal<Vertex, Vertex> deleteAction;
            // Uses the same selection rules as deleteNode: a blank label means every vertex, a
            // label alone matches VLABEL, and params add a has filter for each entry.
            if (StringUtil.isBlank(vertexLabel)) {
                deleteAction = g.V();
            }
            else {
                if (params != null && params.size() > 0) {
                    deleteAction = g.V().has(VLABEL, vertexLabel);
                    params.forEach((k, v) -> deleteAction.has(k, v));
                }
                else {
                    deleteAction = g.V().has(VLABEL, vertexLabel);
                }

            }
            // Names listed in properties are dropped from the selected vertices. A null or empty
            // array drops every property, VLABEL and guid included, which leaves bare vertices.
            if (properties != null && properties.length > 0) {
                // 删除指定属性
                deleteAction.properties(properties).drop().toList();
            }
            else {
                // 删除结点所有属性
                deleteAction.properties().drop().toList();
            }
            tx.commit();
        }
        catch (Exception e) {
            logger.error("删除点属性失败！");
            e.printStackTrace();
            tx.rollback();
        }
    }
    /**
     * 展示点标签
     *
     */
    public List<Record> showVertexLabel() {
        List<Record> lsts = new ArrayList<Record>();
        // Reads labels through magt, so openGraph must have run first. Each record holds only the
        // label name.
        for (VertexLabel vertexLabel : magt.getVertexLabels()) {
            Record re = new Record();
            re.put("name", vertexLabel.name());
            lsts.add(re);
        }
        return lsts;
    }

    /**
     * 展示边标签
     *
     */
    public List<Record> showEdgeLabel() {
        List<Record> lsts = new ArrayList<Record>();
        // Each record holds the edge label's name, its multiplicity name and its directed flag.
        for (EdgeLabel edgeLabel : magt.getRelationTypes(EdgeLabel.class)) {
            Record re = new Record();
            re.put("name", edgeLabel.name());
            re.put("multiplicity", edgeLabel.multiplicity().name());
            re.put("isdirected", edgeLabel.isDirected());
            lsts.add(re);
        }
        return lsts;
    }

    /**
     * 展示属性键
     *
     */
    public List<Record> showPropertyKey() {
        List<Record> lsts = new ArrayList<Record>();
        // Each record holds the key name, the fully qualified data class name such as
        // java.lang.String, and the cardinality name.
        for (PropertyKey propertyKey : magt.getRelationTypes(PropertyKey.class)) {
            Record re = new Record();
            re.put("name", propertyKey.name());
            re.put("dataType", propertyKey.dataType().getName());
            re.put("cardinality", propertyKey.cardinality().name());
            lsts.add(re);
        }
        return lsts;
    }

    /**
     * 展示顶点索引
     *
     */
    public void showVertexIndex() {
        for (JanusGraphIndex vertexIndex : magt.getGraphIndexes(Vertex.class)) {
            logger.info("--------------------->拥有VertexIndex：" + vertexIndex.name() + " ，是否为复杂类型："
                    + vertexIndex.isCompositeIndex() + " ，是否为混合类型：" + vertexIndex.isMixedIndex() + " ，是否是唯一约束："
                    + vertexIndex.isUnique());
            // The status is read from the first field key only. An index with no keys gets a
            // warning line instead.
            if (vertexIndex.getFieldKeys().length > 0) {
                logger.info("索引状态：" + vertexIndex.getIndexStatus(vertexIndex.getFieldKeys()[0]));
            }
            else {
                logger.info("索引对应的属性键已被删除，相关索引需要重建");
            }
        }
    }

    /**
     * 展示边索引
     *
     */
    public void showEdgeIndex() {
        for (JanusGraphIndex edgeIndex : magt.getGraphIndexes(Edge.class)) {
            logger.info("--------------------->拥有EdgeIndex：" + edgeIndex.name() + " ，是否为复杂类型："
                    + edgeIndex.isCompositeIndex() + " ，是否为混合类型：" + edgeIndex.isMixedIndex() + " ，是否是唯一约束："
                    + edgeIndex.isUnique());
            if (edgeIndex.getFieldKeys().length > 0) {
                logger.info("索引状态：" + edgeIndex.getIndexStatus(edgeIndex.getFieldKeys()[0]));
            }
            else {
                logger.info("索引对应的属性键已被删除，相关索引需要重建");
            }
        }
    }

    /**
     * 获取图实例
     *
     */
    public JanusGraph getGraph() {
        // Returns null until openGraph has run, and again after closeGraph.
        return this.graph;
    }

    private static String getPropertyPath(String propName) {
        String prop = "";
        try {
            // The path is relative to the process working directory, not the classpath. A missing
            // file yields an empty string, and a key absent from the file yields null from
            // getProperty.
            File file = new File("../../../WEB-INF/classes/epointframe.properties");
            // 读取配置文件
            if (file.exists()) {
                Properties props = new Properties();
                // The file is read through a UTF-8 reader, so non-ASCII values load as written.
                props.load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                prop = props.getProperty(propName);
            }
            else {
                logger.warn("无法获取到配置文件，检测为本地测试环境");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return prop;
    }

}
