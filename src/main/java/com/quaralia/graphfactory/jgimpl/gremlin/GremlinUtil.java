/*
 * Runs Gremlin script strings against one JanusGraph inside the process, without a network server.
 * The constructor fills TinkerPop Settings with a Groovy script engine, its plugins and a startup
 * script. It passes these, a Netty worker group and the graph to ServerGremlinExecutorCustom, and
 * keeps the executor and thread pool that come back. query evaluates one script and blocks until
 * it has a result. close releases both the executor and the pool and belongs after the last query.
 */
package com.quaralia.graphfactory.jgimpl.gremlin;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.tinkerpop.gremlin.groovy.engine.GremlinExecutor;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.apache.tinkerpop.gremlin.server.util.ThreadFactoryUtil;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.janusgraph.core.JanusGraph;

public class GremlinUtil {

    /**
     * Assigned inside genExecutor and again by the constructor from its return value; both
     * assignments hold the same object.
     */
    private GremlinExecutor gremlinExecutor;
    /**
     * Kept only so that close can shut the pool down.
     */
    private ExecutorService ges;

    /**
     * The startup script binds "g" to graph.traversal(), so query scripts can start with g, and it
     * registers a LifeCycleHook that only logs. The script expects a binding named graph.
     */
    private static String emptySampleScript = 
    		"// an init script that returns a Map allows explicit setting of global bindings.\r\n" + 
    		"def globals = [:]\r\n" + 
    		"// defines a sample LifeCycleHook that prints some output to the Gremlin Server console.\r\n" + 
    		"// note that the name of the key in the \"global\" map is unimportant.\r\n" + 
    		"globals << [hook : [\r\n" + 
    		"        onStartUp: { ctx ->\r\n" + 
    		"            ctx.logger.info(\"Executed once at startup of Gremlin Server.\")\r\n" + 
    		"        },\r\n" + 
    		"        onShutDown: { ctx ->\r\n" + 
    		"            ctx.logger.info(\"Executed once at shutdown of Gremlin Server.\")\r\n" + 
    		"        }\r\n" + 
    		"] as LifeCycleHook]\r\n" + 
    		"// define the default TraversalSource to bind queries to - this one will be named \"g\".\r\n" + 
    		"globals << [g : graph.traversal()]";
    public GremlinUtil(JanusGraph graph) {
        gremlinExecutor = genExecutor(graph);
    }

    /**
     * 关闭Gremlin执行器和线程池
     */
    public void close(){
        try {
            // If executor close throws, the stack trace is printed and ges.shutdown is not
            // reached.
            gremlinExecutor.close();
            ges.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private GremlinExecutor genExecutor(JanusGraph graph){
        Settings settings = new Settings();
        //获取参数
        settings.graphs = new HashMap<>(4);
        // Scripts that run longer than 30000 ms, that is 30 seconds, are timed out.
        settings.scriptEvaluationTimeout = 30000L;

        //初始化jsr223的插件
        settings.scriptEngines.get("gremlin-groovy").plugins.put("org.janusgraph.graphdb.tinkerpop.plugin.JanusGraphGremlinPlugin", new HashMap<>(4));
        settings.scriptEngines.get("gremlin-groovy").plugins.put("org.apache.tinkerpop.gremlin.server.jsr223.GremlinServerGremlinPlugin", new HashMap<>(4));
        settings.scriptEngines.get("gremlin-groovy").plugins.put("org.apache.tinkerpop.gremlin.tinkergraph.jsr223.TinkerGraphGremlinPlugin", new HashMap<>(4));
        // The class import plus the Math#* method import let scripts call Math's static methods
        // without a prefix, such as abs(-2).
        Map<String, Object> params = new HashMap<>(4);
        Set<String> classImports = new HashSet<>();
        classImports.add("java.lang.Math");
        params.put("classImports", classImports);
        Set<String> methodImports = new HashSet<>();
        methodImports.add("java.lang.Math#*");
        params.put("methodImports", methodImports);
        settings.scriptEngines.get("gremlin-groovy").plugins.put("org.apache.tinkerpop.gremlin.jsr223.ImportGremlinPlugin", params);
        // ScriptFileGremlinPlugin 定制
        params = new HashMap<>(4);
        // The files list is empty, so only the inline script below runs at engine startup.
        params.put("files", new ArrayList<>());
        params.put("script", emptySampleScript);
        settings.scriptEngines.get("gremlin-groovy").plugins.put("com.quaralia.graphfactory.jgimpl.gremlin.ScriptFileGremlinPluginCustom", params);
        

        // One Gremlin worker thread per available processor, for example 8 on an 8-core machine.
        settings.gremlinPool = Runtime.getRuntime().availableProcessors();

        //创建worker线程组
        ThreadFactory threadFactoryWorker = ThreadFactoryUtil.create("worker-%d");
        // The worker count comes from the Settings default for threadPoolWorker.
        NioEventLoopGroup  group = new NioEventLoopGroup(settings.threadPoolWorker, threadFactoryWorker);

        ServerGremlinExecutorCustom serverGremlinExecutorCustom = new ServerGremlinExecutorCustom(settings, null, group, graph);

        ges = serverGremlinExecutorCustom.getGremlinExecutorService();
        gremlinExecutor = serverGremlinExecutorCustom.getGremlinExecutor();
        return gremlinExecutor;
    }

    public List<Object> query(String gremlinExpress) throws Exception {
        // eval is asynchronous; get blocks until the script finishes and rethrows its failure
        // wrapped in an ExecutionException.
        CompletableFuture<Object> rst = gremlinExecutor.eval(gremlinExpress);
        // A traversal or other iterable result becomes one list entry per element, and a plain
        // value becomes a one-element list.
        return IteratorUtils.asList(rst.get());
    }

}
