/*
 * Action type for reading per-node optimizer cache statistics, keyed by ACTION_NAME.
 */
package io.siren.federate.core.action.planner.stats;

import org.elasticsearch.action.ActionType;

public class GetOptimizerStatsAction extends ActionType<GetOptimizerStatsResponse> {
  public static final GetOptimizerStatsAction INSTANCE = new GetOptimizerStatsAction();
  public static final String ACTION_NAME = "cluster:monitor/federate/planner/optimizer/stats/get";

  protected GetOptimizerStatsAction() {
    super(ACTION_NAME);
  }
}
