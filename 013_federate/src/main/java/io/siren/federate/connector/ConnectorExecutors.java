/*
 * Builds the executor definitions the connector registers with the node thread pool: two
 * fixed-size pools with bounded queues, and two scaling pools that grow from four threads up to a
 * cap derived from the processor count. The pool names are constants, so the code that looks up an
 * executor uses the same strings as registration.
 */
package io.siren.federate.connector;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.FixedExecutorBuilder;
import org.elasticsearch.threadpool.ScalingExecutorBuilder;
import org.elasticsearch.threadpool.ThreadPool;

public class ConnectorExecutors {
    // Utility class to store the list of Connector Node Executors
    public static class PoolNames {
        /**
         * Each name is also used in the settings prefix thread_pool.<name>, so renaming a pool
         * changes which node settings apply to it.
         */
        public static final String QUERY_POOL = "federate.connector.query";
        public static final String MANAGEMENT_POOL = "federate.connector.jobs.management";
        public static final String JOBS_POOL = "federate.connector.jobs";
        public static final String INTERNAL_POOL = "federate.connector.internal";
    }

    public static List<ExecutorBuilder<?>> getExecutorBuilders(final Settings settings) {
        final int allocatedProcessors = EsExecutors.allocatedProcessors(settings);
        // Twice the processor count, kept between 32 and 128: 8 processors give 16, raised to 32;
        // 40 give 80; 100 give 200, capped at 128.
        final int genericThreadPoolMax = clamp(2 * allocatedProcessors, 32, 128);
        final List<ExecutorBuilder<?>> executorBuilders = new ArrayList<>();

        executorBuilders.add(new FixedExecutorBuilder(
                settings,
                PoolNames.QUERY_POOL,
                ThreadPool.searchOrGetThreadPoolSize(allocatedProcessors),
                1000,
                "thread_pool." + PoolNames.QUERY_POOL,
                EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));

        executorBuilders.add(new FixedExecutorBuilder(
                settings,
                PoolNames.JOBS_POOL,
                4,
                100,
                "thread_pool." + PoolNames.JOBS_POOL,
                EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));

        executorBuilders.add(new ScalingExecutorBuilder(
                PoolNames.INTERNAL_POOL,
                4,
                genericThreadPoolMax,
                TimeValue.timeValueMinutes(1),
                false,
                "thread_pool." + PoolNames.INTERNAL_POOL));

        executorBuilders.add(new ScalingExecutorBuilder(
                PoolNames.MANAGEMENT_POOL,
                4,
                genericThreadPoolMax,
                TimeValue.timeValueMinutes(1),
                false,
                "thread_pool." + PoolNames.MANAGEMENT_POOL));

        return executorBuilders;
    }

    static int clamp(int value, int min, int max) {
        // Applies the lower bound first, so when min exceeds max the result is max.
        return Math.min(max, Math.max(min, value));
    }
}
