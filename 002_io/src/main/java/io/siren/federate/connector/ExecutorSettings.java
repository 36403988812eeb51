/*
 * Builds the four connector thread pools from node settings. Fixed pools serve queries and jobs,
 * with sizes and queue lengths taken from ConnectorSettings and falling back to defaults. Scaling
 * pools for internal work and job management are capped by a clamped multiple of the allocated
 * processor count. ConnectorPlugin asks for these builders only on node clients.
 */
package io.siren.federate.connector;

public class ExecutorSettings {

	public static class PoolNames {
		public static final String QUERY = "federate.connector.query";
		public static final String JOBS_MANAGEMENT = "federate.connector.jobs.management";
		public static final String JOBS = "federate.connector.jobs";
		public static final String INTERNAL = "federate.connector.internal";
	}

	// A non-positive setting falls back to 1.5 times the processor count plus one
	private static int defaultPoolSize(org.elasticsearch.common.settings.Settings settings,
			org.elasticsearch.common.settings.Setting<Integer> setting) {
		final int queryPoolSizeSetting = setting.get(settings);
		// Example: 4 allocated processors give 4*3/2+1 = 7 threads; 5 give 15/2+1 = 8, because the
		// integer division drops the half.
		return queryPoolSizeSetting <= 0
				? org.elasticsearch.common.util.concurrent.EsExecutors.allocatedProcessors(settings) * 3 / 2 + 1
				: queryPoolSizeSetting;
	}

	private static int poolSizeOrDefault(org.elasticsearch.common.settings.Settings settings,
			org.elasticsearch.common.settings.Setting<Integer> setting, int defaultValue) {
		final int queryPoolQueueSetting = setting.get(settings);
		// A configured 0 or negative value is replaced by the default rather than passed on, so
		// such values cannot reach the fixed executor builder as a queue size.
		return queryPoolQueueSetting <= 0 ? defaultValue : queryPoolQueueSetting;
	}

	public static java.util.List<org.elasticsearch.threadpool.ExecutorBuilder<?>> executorBuilders(
			org.elasticsearch.common.settings.Settings settings) {
		final int availableProcessors = org.elasticsearch.common.util.concurrent.EsExecutors
				.allocatedProcessors(settings);
		// Examples: 8 processors give 16, raised to 32; 40 give 80, unchanged; 100 give 200,
		// capped at 128.
		final int genericThreadPoolMax = clamp(2 * availableProcessors, 32, 128);

		final java.util.List<org.elasticsearch.threadpool.ExecutorBuilder<?>> executorBuilders = new java.util.ArrayList<>();
		executorBuilders
				.add(new org.elasticsearch.threadpool.FixedExecutorBuilder(settings, PoolNames.QUERY,
						defaultPoolSize(settings, io.siren.federate.connector.settings.ConnectorSettings.QUERY_POOL_SIZE),
						poolSizeOrDefault(settings, io.siren.federate.connector.settings.ConnectorSettings.QUERY_POOL_QUEUE_SIZE,
								io.siren.federate.connector.settings.ConnectorSettings.DEFAULT_QUERY_POOL_QUEUE_SIZE.intValue()),
						"thread_pool.federate.connector.query", org.elasticsearch.common.util.concurrent.EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
		executorBuilders
				.add(new org.elasticsearch.threadpool.FixedExecutorBuilder(settings, PoolNames.JOBS,
						defaultPoolSize(settings, io.siren.federate.connector.settings.ConnectorSettings.JOBS_POOL_SIZE),
						poolSizeOrDefault(settings, io.siren.federate.connector.settings.ConnectorSettings.JOBS_POOL_QUEUE_SIZE,
								io.siren.federate.connector.settings.ConnectorSettings.DEFAULT_JOBS_POOL_QUEUE_SIZE.intValue()),
						"thread_pool.federate.connector.jobs", org.elasticsearch.common.util.concurrent.EsExecutors.TaskTrackingConfig.DO_NOT_TRACK));
		// The scaling pools keep 4 core threads and grow to genericThreadPoolMax, which the clamp
		// floor keeps at 32 or more, so the core is always below the max. Extra threads are
		// released after one minute idle, and the last string names the settings prefix for the
		// pool.
		executorBuilders.add(new org.elasticsearch.threadpool.ScalingExecutorBuilder(PoolNames.INTERNAL, 4,
				genericThreadPoolMax, org.elasticsearch.core.TimeValue.timeValueMinutes(1), false,
				"thread_pool.federate.connector.internal"));
		executorBuilders.add(new org.elasticsearch.threadpool.ScalingExecutorBuilder(PoolNames.JOBS_MANAGEMENT, 4,
				genericThreadPoolMax, org.elasticsearch.core.TimeValue.timeValueMinutes(1), false,
				"thread_pool.federate.connector.jobs.management"));

		return executorBuilders;
	}

	/**
	 * Expects min <= max; if min exceeds max, the inner Math.max is at least min, so the result is
	 * always max.
	 */
	static int clamp(int value, int min, int max) {
		return Math.min(max, Math.max(min,value));
	}

}
