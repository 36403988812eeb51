/*
 * Declares the node settings for the planner job pool and the index join limits. Each
 * federate.planner setting takes its default from a deprecated siren.planner setting, so a node
 * configured with only the old key keeps its value. The class has no instances.
 */
package io.siren.federate.core.planner;

import io.siren.federate.connector.settings.SettingsFactory;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;

public class PlannerSettings {

  private PlannerSettings() {}

  @Deprecated
  public static final Setting<Integer> LEGACY_POOL_JOB_SIZE =
      Setting.intSetting("siren.planner.pool.job.size", 1, 1, Property.NodeScope,
          Property.Deprecated);
  /**
   * If unset, reads the legacy key, whose default is 1; values below 1 are rejected.
   */
  public static final Setting<Integer> POOL_JOB_SIZE =
      Setting.intSetting("federate.planner.pool.job.size", LEGACY_POOL_JOB_SIZE, 1,
          Property.NodeScope);

  @Deprecated
  public static final Setting<Integer> LEGACY_POOL_JOB_QUEUE_SIZE =
      Setting.intSetting("siren.planner.pool.job.queue_size", 100, 0, Property.NodeScope,
          Property.Deprecated);
  /**
   * The minimum here is 0; the legacy default is 100.
   */
  public static final Setting<Integer> POOL_JOB_QUEUE_SIZE = Setting.intSetting(
      "federate.planner.pool.job.queue_size", LEGACY_POOL_JOB_QUEUE_SIZE, 0,
      Property.NodeScope);

  @Deprecated
  public static final Setting<Integer> LEGACY_TASKS_PER_JOB_SIZE =
      Setting.intSetting("siren.planner.pool.tasks_per_job.size", 3, 1, Property.NodeScope,
          Property.Dynamic, Property.Deprecated);
  /**
   * Dynamic, so it can be updated on a running cluster without a restart, like its legacy key.
   */
  public static final Setting<Integer> TASKS_PER_JOB_SIZE =
      Setting.intSetting("federate.planner.pool.tasks_per_job.size",
          LEGACY_TASKS_PER_JOB_SIZE, 1, Property.NodeScope, Property.Dynamic);

  @Deprecated
  public static final Setting<Long> LEGACY_INDEX_JOIN_MAX_LOOKUPS =
      Setting.longSetting("siren.planner.index_join.max_lookups", 20_000L, 1L, Property.NodeScope,
          Property.Dynamic, Property.Deprecated);
  /**
   * The legacy key, with its default of 20000, and the minimum of 1 go to
   * SettingsFactory.thresholdSetting.
   */
  public static final Setting<Long> INDEX_JOIN_MAX_LOOKUPS =
      SettingsFactory.thresholdSetting("federate.planner.index_join.max_lookups",
          LEGACY_INDEX_JOIN_MAX_LOOKUPS, 1L, Property.NodeScope, Property.Dynamic);

}
