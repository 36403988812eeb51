package io.siren.federate.core.planner;

import org.elasticsearch.common.settings.Setting;

/**
 * Planner settings. Both pool sizes are NodeScope only and need a node restart to change, while
 * the others are Dynamic. Lower bounds are: pool size 1, queue size 0, tasks per job 1, lookup
 * limit -1.
 */
public class PlannerSettings {

    /**
     * Holds constants only and is never instantiated.
     */
    private PlannerSettings() {}

    /**
     * The size of the planner threadpool.
     */
    public static final Setting<Integer> jobPoolSize =
            Setting.intSetting("federate.planner.pool.job.size", 1, 1, Setting.Property.NodeScope);

    /**
     * The size of the planner threadpool queue.
     */
    public static final Setting<Integer> jobPoolQueueSize =
            Setting.intSetting("federate.planner.pool.job.queue_size", 100, 0, Setting.Property.NodeScope);

    /**
     * The size of the planner tasks thread pool
     */
    public static final Setting<Integer> tasksPerJobSize =
            Setting.intSetting("federate.planner.pool.tasks_per_job.size", 3, 1, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Amount of entries to load from the index when doing a multi conditional join.
     */
    public static final Setting<Long> indexLookupLimit =
            Setting.longSetting("federate.planner.multi_conditional.index_lookup.limit", 50_000L, -1L, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Indicates whether the staging join algorithm should be used if it is possible.
     */
    public static final Setting<Boolean> stagingForceUse =
            Setting.boolSetting("federate.planner.staging.force_use", false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * simpleString accepts any value. Nothing here checks it against known planner types.
     */
    public static final Setting<String> plannerType =
            Setting.simpleString("federate.planner.type", "static", Setting.Property.NodeScope, Setting.Property.Dynamic);
}
