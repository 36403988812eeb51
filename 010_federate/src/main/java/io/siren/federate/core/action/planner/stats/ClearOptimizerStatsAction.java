/*
 * Action type for clearing the optimizer cache on nodes; it reuses ClearCacheResponse as its
 * response.
 */
package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.action.planner.cache.ClearCacheResponse;

import org.elasticsearch.action.ActionType;

public class ClearOptimizerStatsAction extends ActionType<ClearCacheResponse> {
  public static final ClearOptimizerStatsAction INSTANCE = new ClearOptimizerStatsAction();
  public static final String ACTION_NAME = "cluster:admin/federate/planner/optimizer/stats/clear";

  protected ClearOptimizerStatsAction() {
    super(ACTION_NAME);
  }
}
