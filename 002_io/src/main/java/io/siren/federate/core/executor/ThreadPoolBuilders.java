/*
 * Builds the executor definitions this module registers with the Elasticsearch thread pool: two
 * scaling pools for planning and data work and one fixed pool for task workers. All three are
 * sized from the node's allocated processors.
 */
package io.siren.federate.core.executor;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.FixedExecutorBuilder;
import org.elasticsearch.threadpool.ScalingExecutorBuilder;

public class ThreadPoolBuilders {

    public static class ThreadPoolNames {
        public static final String PLANNER = "federate.planner";
        public static final String DATA = "federate.data";
        // fixed pool whose size bounds the number of concurrent workers per task
        public static final String TASK_WORKER = "federate.task.worker";
    }

    public static List<ExecutorBuilder<?>> buildExecutors(Settings settings) {
        // The scaling pools' maximum is four threads per processor, kept within 128 to 512. For
        // example, 8 processors give 32, which is raised to 128, and 200 processors give 800,
        // which is cut to 512.
        final int numberOfProcessors = EsExecutors.allocatedProcessors(settings);

        // Todo: find the right numbers to provide here for the various thread pools
        final int genericThreadPoolMax = clamp(4 * numberOfProcessors, 128, 512);
        // The task worker pool gets one thread fewer than the processors, but never fewer than
        // one. For example, 8 processors give 7, and 1 processor gives 1.
        final int concurrentWorkersPerTask = Math.max(numberOfProcessors - 1, 1);

        List<ExecutorBuilder<?>> executorBuilders = new ArrayList<>();
        // Both scaling pools keep 4 core threads, grow up to the computed maximum and drop idle
        // threads after 30 seconds.
        executorBuilders.add(
                new ScalingExecutorBuilder(ThreadPoolNames.PLANNER, 4, genericThreadPoolMax, TimeValue.timeValueSeconds(30L), false));
        executorBuilders.add(
                new ScalingExecutorBuilder(ThreadPoolNames.DATA, 4, genericThreadPoolMax, TimeValue.timeValueSeconds(30L), false));
        // The fixed pool queues up to 1000 tasks and reads its settings under the
        // thread_pool.federate.task.worker prefix.
        executorBuilders.add(
                new FixedExecutorBuilder(settings, ThreadPoolNames.TASK_WORKER, concurrentWorkersPerTask, 1000, "thread_pool." + ThreadPoolNames.TASK_WORKER, EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));

        return executorBuilders;
    }

    /**
     * Returns value limited to the range from min to max. If min exceeds max, the result is max.
     */
    static int clamp(final int value, final int min, final int max) {
        return Math.min(max, Math.max(min, value));
    }

}
