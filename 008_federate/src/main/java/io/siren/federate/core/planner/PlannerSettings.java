/*
 * Declares the planner's node settings. Each current key is paired with a deprecated older key
 * that serves as its fallback. A node configured only with the legacy key still gets that value
 * under the new setting, and the Deprecated property makes Elasticsearch warn when the legacy key
 * is used.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.util.SettingUtils;

import org.elasticsearch.common.settings.Setting;

public class PlannerSettings {

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private PlannerSettings() {
    }

    @Deprecated
    public static final Setting<Integer> legacyPoolJobSize = Setting.intSetting(
        "siren.planner.pool.job.size",
        1,
        1,
        Setting.Property.NodeScope,
        Setting.Property.Deprecated
    );
    /**
     * Defaults to the legacy job pool size of 1 and rejects values below 1.
     */
    public static final Setting<Integer> poolJobSize = Setting.intSetting(
        "federate.planner.pool.job.size",
        legacyPoolJobSize,
        1,
        Setting.Property.NodeScope
    );

    @Deprecated
    public static final Setting<Integer> legacyPoolJobQueueSize = Setting.intSetting(
        "siren.planner.pool.job.queue_size",
        100,
        0,
        Setting.Property.NodeScope,
        Setting.Property.Deprecated
    );
    /**
     * Falls back to the legacy queue size of 100; 0 is the smallest allowed value.
     */
    public static final Setting<Integer> poolJobQueueSize = Setting.intSetting(
        "federate.planner.pool.job.queue_size",
        legacyPoolJobQueueSize,
        0,
        Setting.Property.NodeScope
    );

    @Deprecated
    public static final Setting<Integer> legacyTasksPerJobSize = Setting.intSetting(
        "siren.planner.pool.tasks_per_job.size",
        3,
        1,
        Setting.Property.NodeScope,
        Setting.Property.Dynamic,
        Setting.Property.Deprecated
    );
    /**
     * Dynamic like its legacy key, so it can change on a running cluster; the minimum is 1 and the
     * default is 3.
     */
    public static final Setting<Integer> tasksPerJobSize = Setting.intSetting(
        "federate.planner.pool.tasks_per_job.size",
        legacyTasksPerJobSize,
        1,
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );

    @Deprecated
    public static final Setting<Long> legacyIndexJoinMaxLookups = Setting.longSetting(
        "federate.planner.index_join.max_lookups",
        50000L,
        -1L,
        Setting.Property.NodeScope,
        Setting.Property.Dynamic,
        Setting.Property.Deprecated
    );
    /**
     * Built by a project helper from the legacy lookup setting, whose default is 50000 and whose
     * minimum is -1.
     */
    public static final Setting<Long> multiConditionalIndexLookupLimit = SettingUtils.minLongSetting(
        "federate.planner.multi_conditional.index_lookup.limit",
        legacyIndexJoinMaxLookups,
        -1L,
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );
}
