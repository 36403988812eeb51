/*
 * Declares the plugin's three named Elasticsearch thread pools and sizes them from the node's
 * allocated processor count.
 */
package io.siren.federate.core.threadpool;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.FixedExecutorBuilder;
import org.elasticsearch.threadpool.ScalingExecutorBuilder;

public class ThreadPools {

    public static class ThreadPoolNames {

        public static final String PLANNER = "federate.planner";
        public static final String DATA = "federate.data";
        public static final String TASK_WORKER = "federate.task.worker";
    }

    public static List<ExecutorBuilder<?>> createExecutorBuilders(Settings settings) {
        int availableProcessors = EsExecutors.allocatedProcessors(settings);

        // Four threads per processor, kept between 128 and 512: 8 processors give 128, 64 give
        // 256, 200 give 512.
        int genericThreadPoolMax = clamp(4 * availableProcessors, 128, 512);
        // One less than the processor count, but at least one: 8 processors give 7 workers, 1
        // gives 1.
        int concurrentWorkersPerTask = Math.max(availableProcessors - 1, 1);
        List<ExecutorBuilder<?>> executorBuilders = new ArrayList<>();
        // Planner and task-worker pools are fixed-size with a 1000-slot queue and read overrides
        // under the thread_pool. prefix; the data pool scales from 4 threads up to the clamped
        // maximum and drops threads idle for 30 seconds.
        executorBuilders.add(new FixedExecutorBuilder(settings, ThreadPoolNames.PLANNER, 4, 1000, "thread_pool." + ThreadPoolNames.PLANNER, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
        executorBuilders.add(new ScalingExecutorBuilder(ThreadPoolNames.DATA, 4, genericThreadPoolMax, TimeValue.timeValueSeconds(30), false));
        executorBuilders.add(new FixedExecutorBuilder(settings, ThreadPoolNames.TASK_WORKER, concurrentWorkersPerTask, 1000, "thread_pool." + ThreadPoolNames.TASK_WORKER, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
        return executorBuilders;
    }

    /**
     * Assumes min <= max; clamp(32, 128, 512) returns 128.
     */
    static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

}
