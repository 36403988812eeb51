/*
 * Estimates the cost of an index join, where each right row is looked up in the left index. Only
 * the right row count is requested. The network cost is the number of left table nodes times the
 * right row count, as in the broadcast join. The IO cost charges each right row INDEX_IO_FACTOR
 * plus UNIT_IO_FACTOR, and the inherited network threshold still applies.
 */
package io.siren.federate.core.planner.aqp.cost;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.schema.elasticsearch.EsTable;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class IndexJoinCostEstimator extends BroadcastJoinCostEstimator {

    @Override
    public CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final LogicalJoin logicalJoin,
                                                                     final CostContext costContext) {

        // This runs before any estimate is requested, so a left side that is not a scan node
        // throws right away instead of failing the future.
        final EsTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
        final var rightRowCountFuture =
                rowCountEstimator.estimateRowCount(costContext, logicalJoin.getRight(), logicalJoin.getRightField());

        // An estimation failure passes through unwrapped, since there is no PlannerException
        // wrapping here.
        return rightRowCountFuture.thenApplyAsync(rightRowCount -> {

            costContext.metrics.setRightRowCount(logicalJoin::toString, rightRowCount::toString);

            final int numberOfLeftNodes = elasticsearchTable.getNodes().length;

            final double networkCost = numberOfLeftNodes * rightRowCount;
            // Example: 1,000 right rows on 4 left nodes give a network cost of 4,000 and an IO
            // cost of 500,000 + 1,000 = 501,000.
            final double ioCost =
                    (rightRowCount * INDEX_IO_FACTOR) + (UNIT_IO_FACTOR * rightRowCount);

            if (networkCost >= maxNetworkCost) {
                return Pair.of(logicalJoin, costFactory.makeInfiniteCost());
            } else {
                return Pair.of(logicalJoin, costFactory.makeCost(networkCost, ioCost));
            }

        }, costContext.plannerContext.getExecutor());

    }
}
