/*
 * Builds three fixed-size thread pools for the Elasticsearch ThreadPool and sizes each one from
 * the node's allocated processor count. The pool names are exposed as constants so other code can
 * look the pools up by the same strings used to register them.
 */
package io.siren.federate.core.concurrent;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.FixedExecutorBuilder;

public class ExecutorConfig {


    // List of the custom executors
    public static class ExecutorNames {

        public static final String PLANNER_POOL =   "federate.planner";
        public static final String DATA_POOL =      "federate.data";
        public static final String TASK_WORKER_POOL = "federate.task.worker";
    }

    /**
     * Returns a list of ExecutorBuilders for the Elasticsearch ThreadPool.
     */
    public static List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        int availableProcessors = EsExecutors.allocatedProcessors(settings);
        // Keeps one processor free but never drops below one thread: 8 processors give 7 threads,
        // and 1 processor gives 1.
        final int concurrentWorkersPerTask = Math.max(availableProcessors - 1, 1);
        // With 8 processors the planner pool gets 16 threads.
        final int concurrentPlanners = 2 * availableProcessors;

        List<ExecutorBuilder<?>> executorBuilders = new ArrayList<>();
        executorBuilders.add(new FixedExecutorBuilder(settings, ExecutorNames.PLANNER_POOL,
                concurrentPlanners, 1_000, "thread_pool." + ExecutorNames.PLANNER_POOL, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
        executorBuilders.add(new FixedExecutorBuilder(settings, ExecutorNames.DATA_POOL,
                concurrentWorkersPerTask, 1_000, "thread_pool." + ExecutorNames.DATA_POOL, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
        // Uses the same thread count as the data pool, but allows a queue of 10,000 waiting jobs
        // instead of 1,000.
        executorBuilders.add(new FixedExecutorBuilder(settings, ExecutorNames.TASK_WORKER_POOL,
                concurrentWorkersPerTask, 10_000, "thread_pool." + ExecutorNames.TASK_WORKER_POOL, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
        return executorBuilders;
    }
}
