/*
 * Network is the plain sum of both row estimates and io is the same sum weighted by UNIT_COST, so
 * 100 left and 50 right rows give {150 network}{150 io}. Unlike the broadcast estimators there is
 * no threshold, so this estimator never returns HUGE.
 */
package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.relational.optimizer.CostContext;

import org.apache.calcite.plan.RelOptCost;

/**
 * Estimates the cost of a hash join from the row counts of both sides of the join.
 */
public class HashJoinCostEstimator extends CostEstimator<LogicalJoin> {
    @Override
    public RelOptCost estimate(final LogicalJoin logicalJoin, final CostContext costContext) {
        final double leftRowCount = helper.estimateTotal(costContext, logicalJoin.getLeft(), logicalJoin.getLeftJoinField());
        final double rightRowCount = helper.estimateTotal(costContext, logicalJoin.getRight(), logicalJoin.getRightJoinField());
        final double networkCost = leftRowCount + rightRowCount;
        final double ioCost = (UNIT_COST * leftRowCount) + (UNIT_COST * rightRowCount);
        return costFactory.create(networkCost, ioCost);
    }
}
