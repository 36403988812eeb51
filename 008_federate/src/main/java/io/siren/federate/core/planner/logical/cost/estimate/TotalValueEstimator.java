/*
 * Estimates the total number of field values a scan produces as its hit count multiplied by the
 * average values per document, both obtained through the EstimateQuery passed in. A
 * LogicalExchange is unwrapped by recursing on its input, so stacked exchanges over a scan are
 * passed through; any other node raises IllegalArgumentException.
 */
package io.siren.federate.core.planner.logical.cost.estimate;

import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;

import org.apache.calcite.rel.RelNode;

public class TotalValueEstimator extends EstimatorBase {

  /**
   * Estimates the total number of values in all the documents of the scan
   */
  public double estimate(CostContext context,
      RelNode relNode,
      EstimateQuery mq, String field) {
    if (relNode instanceof LogicalTableFunctionScan tableFunctionScan) {
      return estimateScan(context, tableFunctionScan, mq, field);
    } else if (relNode instanceof LogicalExchange exchange) {
      return estimateWrapped(context, exchange, mq, field);
    } else {
      throw new IllegalArgumentException("Illegal RelNode (" + relNode.getClass().getSimpleName()
          + ") passed to " + this.getClass().getSimpleName());
    }
  }

  public double estimateWrapped(CostContext context,
      LogicalExchange exchange,
      EstimateQuery mq, String field) {
    return estimate(context, exchange.getInput(), mq, field);
  }

  /**
   * Estimates the total number of values in all the documents of the scan
   */
  public double estimateScan(CostContext context,
      LogicalTableFunctionScan tableFunctionScan,
      EstimateQuery mq, String field) {
    double totalHits = mq.estimateTotalHits(context, tableFunctionScan, field);
    double avg = mq.estimateAverage(context, tableFunctionScan, field);
    // Example: 800 hits with an average of 2.5 values per document give 2000.
    return totalHits * avg;
  }
}
