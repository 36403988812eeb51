/*
 * Estimates the cost of a broadcast join, in which the right side is sent to every node that holds
 * the left table. Row counts for both sides are requested at once. When both are done, the planner
 * executor records them in the metrics and computes two costs: the network cost is the left node
 * count times the right row count, and the IO cost is the sum of both counts. A network cost at or
 * above the static threshold turns into the infinite cost. That threshold is shared by every
 * instance and by the index and routing subclasses, and tests can change and reset it.
 */
package io.siren.federate.core.planner.aqp.cost;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.logical.EsTableScan;
import io.siren.federate.core.planner.aqp.logical.EsTableScanNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.schema.elasticsearch.EsTable;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class BroadcastJoinCostEstimator extends CostEstimator<LogicalJoin> {

    /**
     * With the default, a broadcast of 7,000,000 right rows to 3 nodes (21,000,000) is already
     * rejected.
     */
    private static final int DEFAULT_MAX_COST = 20_000_000;

    // Joins with a network cost at or above this value get the infinite cost
    protected static int maxNetworkCost = DEFAULT_MAX_COST;

    @VisibleForTesting
    static void setMaxNetworkCost(final int cost) {
        // The value is static, so a test that changes it affects every estimator until
        // resetMaxNetworkCost is called.
        maxNetworkCost = cost;
    }

    @VisibleForTesting
    static void resetMaxNetworkCost() {
        maxNetworkCost = DEFAULT_MAX_COST;
    }

    public static EsTable getElasticsearchTable(final RelNode node) {
        // Only EsTableScanNode is accepted, and its input must be an EsTableScan for the cast to
        // succeed; any other node gets an IllegalArgumentException that names both classes.
        if (node instanceof EsTableScanNode scanNode) {

            return ((EsTableScan) scanNode.getInput()).getEsTable();

        }
        throw new IllegalArgumentException(
                String.format(
                    "Unexpected instance of %s. This method only supports instances of %s.",
                    node.getClass().getSimpleName(),
                    EsTableScanNode.class.getSimpleName()
                )
        );
    }

    @Override
    public CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final LogicalJoin logicalJoin,
                                                                     final CostContext costContext) {

        // ensure that both have an estimate
        final var rightRowCount =
                rowCountEstimator.estimateRowCount(costContext, logicalJoin.getRight(), logicalJoin.getRightField());

        final var leftRowCount =
                rowCountEstimator.estimateRowCount(costContext, logicalJoin.getLeft(), logicalJoin.getLeftField());

        // allOf completes only after both estimates finish; if either fails, the lambda is skipped
        // and the returned future fails too.
        return CompletableFuture.allOf(rightRowCount, leftRowCount).thenApplyAsync(c -> {
            final Double rightCardinality;
            final Double leftCardinality;
            // Both futures are already complete here, so get() only reads their values; any
            // checked exception it declares is wrapped in a PlannerException.
            try {
                leftCardinality = leftRowCount.get();
                rightCardinality = rightRowCount.get();
            } catch (Exception e) {
                throw new PlannerException("Failed to estimate", e);
            }

            costContext.metrics.setLeftRowCount(logicalJoin::toString, leftCardinality::toString);
            costContext.metrics.setRightRowCount(logicalJoin::toString, rightCardinality::toString);

            final EsTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
            final int numberOfLeftNodes = elasticsearchTable.getNodes().length;
            // each right document is duplicated to be broadcasted to each node
            final double networkCost = numberOfLeftNodes * rightCardinality;
            final double ioCost = UNIT_IO_FACTOR * leftCardinality + UNIT_IO_FACTOR * rightCardinality;

            // Only the network cost is compared with the threshold; a large IO cost alone never
            // makes the join infinite.
            if (networkCost >= maxNetworkCost) {
                return Pair.of(logicalJoin, costFactory.makeInfiniteCost());
            } else {
                return Pair.of(logicalJoin, costFactory.makeCost(networkCost, ioCost));
            }

        }, costContext.plannerContext.getExecutor());
    }

}
