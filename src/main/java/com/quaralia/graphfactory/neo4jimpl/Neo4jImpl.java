/*
 * Writes nodes, relationships, label lists and indexes to a Neo4j database through one shared Bolt
 * driver built from the "neoUri", "neoUser" and "neoPwd" config values. Each node is identified by
 * its label plus a property named label + "_" + ConstantVal.VGUID that holds the node's name, and
 * the private helper node() builds that match pattern for every write and delete. Upserts first
 * look a node or relationship up, then either CREATE it or merge the given property map into it
 * with SET +=. Each vertex or edge gets its own session, and labels and keys are backtick-quoted
 * by quote(), while names and property maps go in as query parameters.
 */
package com.quaralia.graphfactory.neo4jimpl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.graphfactory.EpointGraph;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;
import com.quaralia.graphfactory.gesimpl.ConfigUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.janusgraph.core.JanusGraph;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Relationship;

/**
 * Lazily created singleton implementing EpointGraph; all methods share the one driver held by the
 * instance, so it must be obtained through getInstance().
 */
public class Neo4jImpl implements EpointGraph {
    private static final Logger logger = Logger.getLogger(Neo4jImpl.class);
    private static Neo4jImpl INSTANCE = null;
    private Driver driver;

    // neo4j连接配置
    private long MaxConnectionLifetime = 30;
    /**
     * Pool and timeout settings; their units are only fixed in the constructor: lifetime and
     * acquisition timeout in minutes, connection timeout and transaction retry time in seconds.
     */
    private int MaxConnectionPoolSize = 50;
    private long ConnectionAcquisitionTimeout = 2;
    private long ConnectionTimeout = 30;
    private long MaxTransactionRetryTime = 15;

    private Neo4jImpl() {
        String neoUri = ConfigUtils.getConfigValue("neoUri");
        String neoUser = ConfigUtils.getConfigValue("neoUser");
        String neoPwd = ConfigUtils.getConfigValue("neoPwd");

        Config config = Config.builder()
                .withMaxConnectionLifetime(MaxConnectionLifetime, TimeUnit.MINUTES)
                .withMaxConnectionPoolSize(MaxConnectionPoolSize)
                .withConnectionAcquisitionTimeout(ConnectionAcquisitionTimeout, TimeUnit.MINUTES)
                .withConnectionTimeout(ConnectionTimeout, TimeUnit.SECONDS)
                .withMaxTransactionRetryTime(MaxTransactionRetryTime, TimeUnit.SECONDS).build();

        // The driver is built only when all three settings are non-blank, otherwise driver stays
        // null, so any method that opens a session needs these config values present before the
        // first getInstance() call.
        if (StringUtil.isNotBlank(neoUri) && StringUtil.isNotBlank(neoUser) && StringUtil.isNotBlank(neoPwd)) {
            driver = GraphDatabase.driver(neoUri, AuthTokens.basic(neoUser, neoPwd), config);
        }

    }

    public static Neo4jImpl getInstance() {
        if (null == INSTANCE) {
            synchronized (Neo4jImpl.class) {
                // Second null check inside the lock stops two threads that both saw null outside
                // it from each building its own driver and pool.
                if (null == INSTANCE) {
                    INSTANCE = new Neo4jImpl();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 连接图库
     *
     */
    @Override
    public void openGraph() {

    }

    /**
     * 关闭图库
     *
     */
    @Override
    public void closeGraph() {
        // Closes the driver and its connection pool; getInstance keeps returning this same
        // instance afterwards.
        driver.close();
    }

    /**
     * drop图库
     *
     */
    @Override
    public void dropGraph() {

    }

    /**
     * 新增点类型
     *
     * @param nodeLabel 点类型
     *
     */
    @Override
    public void createNodeLabel(String nodeLabel) {

    }

    /**
     * 新增边类型
     *
     * @param edgeLabel 边类型名称
     * @param edgeType  边类型
     *
     */
    @Override
    public void createEdgeLabel(String edgeLabel, int edgeType) {

    }

    /**
     * 批量新增属性
     *
     * @param lstsPropertyKey 属性集合
     *
     */
    @Override
    public void createPropertyKey(List<NewProperty> lstsPropertyKey) {

    }

    /**
     * 新增属性键
     *
     * @param propertyKey 属性名称
     * @param dataType    java数据类型 String，Int。。。
     * @param propType    属性基数
     *
     */
    @Override
    public void createJgPropertyKey(String propertyKey, Class<?> dataType, int propType) {

    }


    /**
     * 创建频繁查询的属性的索引
     *
     * @param indexName   索引 名称
     * @param propertyKey 属性名称
     * @param labelType   点or边 类型
     * @param strType     属性类型
     * @param labelName   点or边标签
     * @param isUnique    是否唯一
     *
     */
    @Override
    public String buildIndex(String indexName, String propertyKey, int labelType, int strType, String labelName, boolean isUnique) {
        String buildSql = "";
        // A unique request becomes a uniqueness constraint rather than a plain index, e.g.
        // labelName "Person", propertyKey "id" gives CREATE CONSTRAINT ON (n:`Person`) ASSERT
        // n.`id` IS UNIQUE.
        if(isUnique){
            //唯一
            buildSql = "CREATE CONSTRAINT ON (n:"+quote(labelName)+") ASSERT n."+quote(propertyKey)+" IS UNIQUE";
        }else{
            buildSql = "CREATE INDEX ON :"+quote(labelName)+" ("+quote(propertyKey)+")";
        }

        try (Session session = driver.session()) {
            session.run(buildSql);
        }

        // The same fixed string is returned for either branch; a failure in session.run surfaces
        // as an exception instead.
        return "finished build";
    }

    /**
     * 获取图库所有的点类型
     */
    @Override
    public List<Record> queryNodeLabel() {
        List<Record> records = new ArrayList<>();

        List<Object> list = new ArrayList<Object>();
        // Returns every node in the graph, so the whole node set is read to collect labels.
        String query = "MATCH (n) RETURN DISTINCT n ";
        try (Session session = driver.session()) {
            Result result = session.run(query);
            //遍历结果集
            while (result.hasNext()) {
                org.neo4j.driver.Record record = result.next();

                // A node can carry several labels and each is added, so duplicates across nodes
                // accumulate here.
                record.values().get(0).asNode().labels().forEach(labelValue -> {
                    list.add(labelValue);
                });
            }
        }


        // distinct() keeps first-seen order, e.g. nodes labelled [A] and [A, B] give A, A, B,
        // which becomes A, B and then two Records with name A and name B; an empty graph returns
        // an empty list.
        List<Object>noDuplicatesList =list.stream().distinct().collect(Collectors.toList());
        for (int i=0;i<noDuplicatesList.size();i++){
            Record re = new Record();
            re.put("name",noDuplicatesList.get(i));
            records.add(re);
        }

        return records;
    }

    /**
     * 获取图库所有的边类型
     */
    @Override
    public List<Record> queryEdgeLabel() {
        List<Record> records = new ArrayList<>();

        List<Object> list = new ArrayList<Object>();
        // Each match is a single-hop path, so every relationship in the graph is visited once per
        // match and its type collected.
        String query = "MATCH p=()-->() RETURN p";
        try (Session session = driver.session()) {
            Result result = session.run(query);
            //遍历结果集
            while (result.hasNext()) {
                org.neo4j.driver.Record record = result.next();
                // A one-hop path holds exactly one relationship, but the loop reads the path's
                // relationship list as a whole.
                Iterator<Relationship> relationships = record.values().get(0).asPath().relationships().iterator();
                while (relationships.hasNext()) {
                    Relationship relationship = relationships.next();
                    String type = relationship.type();
                    list.add(type);
                }

            }
        }


        List<Object>noDuplicatesList =list.stream().distinct().collect(Collectors.toList());
        for (int i=0;i<noDuplicatesList.size();i++){
            Record re = new Record();
            re.put("name",noDuplicatesList.get(i));
            records.add(re);
        }

        return records;
    }


    /**
     * 批量新增点
     *
     * @param vertexList 点集合
     *
     */
    @Override
    public void upsertNodes(List<NewNode> vertexList) {
        // Vertices with a blank label or name are skipped without error; the rest are processed
        // one at a time, each in its own session.
        for (NewNode vertex : vertexList) {
            String vertexLabel = vertex.getVertexLabel();
            String vertexName = vertex.getVertexName();
            Map<String, Object> props = vertex.getProps();
            // 判断是不是有为空的参数
            if (StringUtil.isBlank(vertexLabel) || StringUtil.isBlank(vertexName)) {
                continue;
            }

            try (Session session = driver.session()) {
                // 首先查询该点是否存在：点以属性 点类型_vguid 的值（即点名称）识别，值与属性均以参数传入
                Map<String, Object> params = new HashMap<>();
                params.put("name", vertexName);
                params.put("props", props);
                // Looks the vertex up by label and name so the next step can choose between CREATE
                // and an in-place update.
                String querySql = "MATCH p = (n" + node(vertexLabel, "name") + ") RETURN p";
                Result result = session.run(querySql, params);
                // 若不存在就进行新增
                if (!result.hasNext()) {
                    // 创建新的 vertex
                    String createSql = "CREATE (n" + node(vertexLabel, "name") + ") SET n += $props";
                    session.run(createSql, params);
                    logger.info("*******************\u70b9\u65b0\u589e\u5b8c\u6210*******************" + createSql + " " + vertexName);
                } else {
                    // SET += adds or overwrites only the keys in props and leaves other properties
                    // on the node as they are; every node matching the label and name is updated.
                    String propertySql = "MATCH (n" + node(vertexLabel, "name") + ") SET n += $props";
                    session.run(propertySql, params);
                    logger.info("*******************\u70b9\u66f4\u65b0\u5b8c\u6210*******************" + propertySql + " " + vertexName);
                }
            }
        }
    }

    /**
     * 批量删除点
     *
     * @param vertexList 点集合
     *
     */
    @Override
    public void dropNodes(List<NewNode> vertexList) {
        for (NewNode vertex : vertexList) {
            String vertexLabel = vertex.getVertexLabel();
            String vertexName = vertex.getVertexName();
            // 判断是不是有为空的参数
            if (StringUtil.isBlank(vertexLabel) || StringUtil.isBlank(vertexName)) {
                continue;
            }

            // DETACH DELETE removes each matching node together with all its relationships, which
            // a plain DELETE of a connected node would refuse to do.
            String dropSql = "MATCH p = (n" + node(vertexLabel, "name") + ") DETACH DELETE p";
            try (Session session = driver.session()) {
                // Only the name parameter is needed because the label is already quoted into the
                // query text.
                session.run(dropSql, Collections.singletonMap("name", (Object) vertexName));
                logger.info("(" + vertexName + ":" + vertexLabel + ")" + " \u70b9\u5220\u9664\u5b8c\u6210!!!");
            }
        }
    }

    /**
     * 批量新增边
     *
     * @param edgeList 边集合
     *
     */
    @Override
    public void upsertEdges(List<NewEdge> edgeList) {
        // An edge with any blank label or name is skipped; otherwise both end nodes must exist,
        // and if either lookup returns nothing the edge is silently not written.
        for (NewEdge edge : edgeList) {
            String startVertexLabel = edge.getStartVertexLabel();
            String startName = edge.getStartName();
            String endVertexLabel = edge.getEndVertexLabel();
            String endName = edge.getEndName();
            String edgeLabel = edge.getEdgeLabel();
            Map<String, Object> props = edge.getProps();
            // 判断是不是有为空的参数
            if (StringUtil.isBlank(startVertexLabel) || StringUtil.isBlank(startName) || StringUtil.isBlank(endVertexLabel) || StringUtil.isBlank(endName) || StringUtil.isBlank(edgeLabel)) {
                continue;
            }

            // 首先查询两个点是否存在：两端的点以各自的 点类型_vguid 属性识别，名称与属性均以参数传入
            Map<String, Object> params = new HashMap<>();
            params.put("start", startName);
            params.put("end", endName);
            params.put("props", props);
            String startNode = "(a" + node(startVertexLabel, "start") + ")";
            String endNode = "(b" + node(endVertexLabel, "end") + ")";
            String nodeQuerySql1 = "MATCH p = " + startNode + " RETURN p";
            String nodeQuerySql2 = "MATCH p = " + endNode + " RETURN p";
            try (Session session = driver.session()) {
                Result result1 = session.run(nodeQuerySql1, params);
                Result result2 = session.run(nodeQuerySql2, params);
                if (result1.hasNext() && result2.hasNext()) {
                    // Checks for an existing relationship of this type from start to end so a
                    // second call updates it instead of adding a parallel one.
                    String relationQuerySql = "MATCH p = (" + startNode + "-[r:" + quote(edgeLabel) + "]->" + endNode + ") RETURN p";
                    Result relationResult = session.run(relationQuerySql, params);
                    // 若不存在就进行新增
                    if (!relationResult.hasNext()) {

                        // 在已有的两个点之间创建新的 edge
                        String relationCreateSql = "MATCH " + startNode + ", " + endNode + " CREATE (a)-[r:" + quote(edgeLabel) + "]->(b) SET r += $props";
                        logger.info("\u8fb9\u5173\u7cfb\u5efa\u7acbCQL\u8bed\u53e5: " + relationCreateSql);
                        session.run(relationCreateSql, params);
                        logger.info("*******************\u521b\u5efa\u8fb9\u5b8c\u6210*******************");
                    } else {

                        // Merges props into every matching relationship of this type between the
                        // two nodes, leaving keys not in props untouched.
                        String relationUpdateSql = "MATCH p = (" + startNode + "-[r:" + quote(edgeLabel) + "]->" + endNode + ") SET r += $props RETURN p";
                        session.run(relationUpdateSql, params);
                        logger.info("*******************\u4fee\u6539\u8fb9\u5b8c\u6210*******************");
                    }
                }
            }
        }
    }

    /**
     * 批量删除边
     *
     * @param edgeList 边集合
     *
     */
    @Override
    public void dropEdge(List<NewEdge> edgeList) {
        for (NewEdge edge : edgeList) {
            String startVertexLabel = edge.getStartVertexLabel();
            String startName = edge.getStartName();
            String endVertexLabel = edge.getEndVertexLabel();
            String endName = edge.getEndName();
            String edgeLabel = edge.getEdgeLabel();
            if(StringUtil.isBlank(startVertexLabel) || StringUtil.isBlank(startName) || StringUtil.isBlank(endVertexLabel) || StringUtil.isBlank(endName) || StringUtil.isBlank(edgeLabel)){
                continue;//不合格的边就跳过
            }

            try (Session session = driver.session()){
                Map<String, Object> params = new HashMap<>();
                params.put("start", startName);
                params.put("end", endName);
                // Deletes only relationships of this type in the start-to-end direction; both
                // nodes remain, and if nothing matches the query does nothing.
                String dropSql = "MATCH (a" + node(startVertexLabel, "start") + ")-[r:" + quote(edgeLabel) + "] ->(b"
                        + node(endVertexLabel, "end") + ") DELETE r";
                session.run(dropSql, params);
                logger.info("*******************\u5220\u9664\u8fb9\u5b8c\u6210*******************");
            }
        }
    }


    /**
     * 数据库原生语法查询
     *
     * @param gremlin
     *
     */
    @Override
    public List<Object> gremlin(String gremlin) throws Exception {

        return null;
    }

    /**
     * 执行CQL语句并返回全部结果
     */
    public List<org.neo4j.driver.Record> Cypher(String CQL) {
        List<org.neo4j.driver.Record> list = new ArrayList<>();
        try (Session session = driver.session()) {
            Result result = session.run(CQL);
            //遍历结果集
            while (result.hasNext()) {
                org.neo4j.driver.Record record = result.next();
                list.add(record);
            }
        }

        return list;
    }


    /**
     * 标签、属性名作为Cypher标识符加反引号（内部反引号成对转义）
     */
    private static String quote(String name) {
        // Doubling any backtick keeps the name a single identifier, e.g. a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * 点的匹配模式：点类型标签，且 点类型_vguid 属性等于参数 param（点名称）
     */
    private static String node(String vertexLabel, String param) {
        // E.g. node("Person", "name") gives :`Person` {`Person_` + ConstantVal.VGUID, quoted:
        // $name}, matching nodes with that label whose name property equals the parameter.
        return ":" + quote(vertexLabel) + " {" + quote(vertexLabel + "_" + ConstantVal.VGUID) + ": $" + param + "}";
    }

    @Override
    public JanusGraph getGraph() {
        return null;
    }

    @Override
    public void deleteIndex(String indexBaseName, int labelType) {

    }



}
