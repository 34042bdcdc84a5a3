/*
 * Builds a GremlinExecutor around one JanusGraph held in a DefaultGraphManager, whose bindings
 * become the executor's global bindings. Every evaluation is preceded by a rollback of all managed
 * graphs, and each failure or timeout is followed by one. Plugins named in the settings are added
 * for each script engine. The executor pool is either supplied by the caller or created here and
 * exposed, so the owner can shut it down.
 */
package com.quaralia.graphfactory.jgimpl.gremlin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.tinkerpop.gremlin.groovy.engine.GremlinExecutor;
import org.apache.tinkerpop.gremlin.server.GraphManager;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.apache.tinkerpop.gremlin.server.util.DefaultGraphManager;
import org.apache.tinkerpop.gremlin.server.util.ThreadFactoryUtil;
import org.janusgraph.core.JanusGraph;

/**
 * 按gremlin-server的设置创建Gremlin执行器，把给定的JanusGraph绑定为"graph"，
 * 初始化脚本中据此生成的g等遍历源也一并登记
 */
public class ServerGremlinExecutorCustom
{
    private final GraphManager graphManager;

    private final ExecutorService gremlinExecutorService;

    private final GremlinExecutor gremlinExecutor;

    public ServerGremlinExecutorCustom(Settings settings, ExecutorService gremlinExecutorService,
            ScheduledExecutorService scheduledExecutorService, JanusGraph graph) {
        graphManager = new DefaultGraphManager(settings);
        // The graph is registered before getAsBindings is read below, so it appears among the
        // executor's global bindings.
        graphManager.putGraph("graph", graph);

        // A caller-supplied pool is used as is; otherwise a fixed pool of settings.gremlinPool
        // threads named from the pattern exec-%d is created, and nothing here shuts it down.
        this.gremlinExecutorService = gremlinExecutorService != null ? gremlinExecutorService
                : Executors.newFixedThreadPool(settings.gremlinPool, ThreadFactoryUtil.create("exec-%d"));

        GremlinExecutor.Builder builder = GremlinExecutor.build()
                .evaluationTimeout(settings.getEvaluationTimeout())
                .afterFailure((b, e) -> graphManager.rollbackAll())
                .beforeEval(b -> graphManager.rollbackAll())
                .afterTimeout(b -> graphManager.rollbackAll())
                .globalBindings(graphManager.getAsBindings())
                .executorService(this.gremlinExecutorService)
                .scheduledExecutorService(scheduledExecutorService);
        settings.scriptEngines.forEach((name, engineSettings) -> {
            // Engines with an empty plugin list are skipped, so only configured engines get
            // plugins added.
            if (!engineSettings.plugins.isEmpty()) {
                builder.addPlugins(name, engineSettings.plugins);
            }
        });
        gremlinExecutor = builder.create();
    }

    public GremlinExecutor getGremlinExecutor() {
        return gremlinExecutor;
    }

    public ExecutorService getGremlinExecutorService() {
        return gremlinExecutorService;
    }
}
