/*
 * Estimates the cost of a hash join from both sides' row counts, which are requested together and
 * read on the planner executor once both are done. The network cost counts each row of both sides
 * once, and the IO cost is the same sum weighted by UNIT_IO_FACTOR. There is no threshold, so this
 * estimator never returns the infinite cost.
 */
package io.siren.federate.core.planner.aqp.cost;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class HashJoinCostEstimator extends CostEstimator<LogicalJoin> {

    @Override
    public CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final LogicalJoin logicalJoin,
                                                                     final CostContext costContext) {

        // ensure that both have an estimate
        final var leftRowCount =
                rowCountEstimator.estimateRowCount(
                        costContext,
                        logicalJoin.getLeft(),
                        logicalJoin.getLeftField()
                );

        final var rightRowCount =
                rowCountEstimator.estimateRowCount(
                        costContext,
                        logicalJoin.getRight(),
                        logicalJoin.getRightField()
                );

        // If either estimate fails, this stage does not run and the returned future fails with
        // that cause.
        return CompletableFuture.allOf(leftRowCount, rightRowCount).thenApplyAsync(c -> {
            final Double rightCardinality;
            final Double leftCardinality;
            try {
                leftCardinality = leftRowCount.get();
                rightCardinality = rightRowCount.get();
            } catch (Exception e) {
                // Reading the already-completed futures can still declare checked exceptions, and
                // these are rethrown as PlannerException.
                throw new PlannerException("Failed to estimate", e);
            }

            costContext.metrics.setLeftRowCount(logicalJoin::toString, leftCardinality::toString);
            costContext.metrics.setRightRowCount(logicalJoin::toString, rightCardinality::toString);

            // Example: 2,000 left rows and 500 right rows give a network cost of 2,500 and, with a
            // unit factor of 1, an IO cost of 2,500.
            final double networkCost = leftCardinality + rightCardinality;
            final double ioCost = UNIT_IO_FACTOR * leftCardinality + UNIT_IO_FACTOR * rightCardinality;

            return Pair.of(logicalJoin, costFactory.makeCost(networkCost, ioCost));
        }, costContext.plannerContext.getExecutor());
    }

}
