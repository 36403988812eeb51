/*
 * Declares node-level settings for the planner's job thread pool and a volcano switch, each with a
 * default and, for the integers, a lower bound.
 */
package io.siren.federate.core.planner;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;

/**
 * Planner settings definition.
 *
 */
public class PlannerSettings {

  private PlannerSettings() {
    // Hide the constructor
  }

  // Planner pool

  public static final Setting<Integer> POOL_JOB_SIZE =
      Setting.intSetting("siren.planner.pool.job.size", 1, 1, Property.NodeScope);

  /**
   * A minimum of 0 is allowed here, unlike the pool size's minimum of 1.
   */
  public static final Setting<Integer> POOL_JOB_QUEUE_SIZE =
      Setting.intSetting("siren.planner.pool.job.queue_size", 100, 0, Property.NodeScope);

  /**
   * Dynamic, so it can be updated through cluster settings; the two pool sizes cannot.
   */
  public static final Setting<Integer> POOL_TASKS_PER_JOB_SIZE =
      Setting.intSetting("siren.planner.pool.tasks_per_job.size", 3, 1, Property.NodeScope, Property.Dynamic);

  // VOLCANO
  public static final Setting<Boolean> VOLCANO_ENABLE =
      Setting.boolSetting("siren.planner.volcano.enable", true, Property.NodeScope, Property.Dynamic);


}
