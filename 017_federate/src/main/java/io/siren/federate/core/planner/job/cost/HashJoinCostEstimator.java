/*
 * Costs a hash join, in which rows from both sides move, so network cost and CPU cost both equal
 * the sum of the two row estimates. For example, 1,000 left rows and 3,000 right rows give 4,000
 * for each. No cap is applied, so this estimator always returns a finite cost built by makeCost.
 */
package io.siren.federate.core.planner.job.cost;

import io.siren.federate.core.planner.job.cost.ExecutionContext;
import io.siren.federate.core.planner.job.logical.JoinRel;

import org.apache.calcite.plan.RelOptCost;

/**
 * Compute the cost associated with a hash join.
 */
public class HashJoinCostEstimator extends CostEstimator<JoinRel> {

    @Override
    public RelOptCost computeCost(
        JoinRel logicalJoinRel,
        ExecutionContext context
    ) {

        double leftCardinality = super.rowCountEstimator.estimateRowCount(
            context,
            logicalJoinRel.getLeft(),
            logicalJoinRel.getLeftJoinKeys()
        );

        double rightCardinality = super.rowCountEstimator.estimateRowCount(
            context,
            logicalJoinRel.getRight(),
            logicalJoinRel.getRightJoinKeys()
        );

        final double networkCost = leftCardinality + rightCardinality;

        final double cpuCost = 1d * leftCardinality + 1d * rightCardinality;

        return super.costFactory.makeCost(networkCost, cpuCost);
    }

}
