/*
 * Holds one instance of each estimator behind a single entry point; estimateTotal passes this
 * object to the total estimator, which then obtains hit counts and averages through the other two
 * methods.
 */
package io.siren.federate.core.planner.logical.cost.estimate;

import io.siren.federate.core.planner.relational.optimizer.CostContext;

import org.apache.calcite.rel.RelNode;

public class EstimateQuery {

  private final TotalValueEstimator totalValueEstimator = new TotalValueEstimator();
  private final TotalHitsEstimator totalHitsEstimator = new TotalHitsEstimator();
  private final AverageValueEstimator averageValueEstimator = new AverageValueEstimator();

  public double estimateTotalHits(CostContext context, RelNode rel, String field) {
    return this.totalHitsEstimator.estimate(context, rel, field);
  }

  public double estimateAverage(CostContext context, RelNode rel, String field) {
    return this.averageValueEstimator.estimate(context, rel, field);
  }

  public double estimateTotal(CostContext context, RelNode rel, String field) {
    return this.totalValueEstimator.estimate(context, rel, this, field);
  }
}
