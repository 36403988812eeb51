/*
 * Estimates the cost of a routing join, where right rows go only to the left destinations they
 * route to. Unless the left side spans several nodes and holds a multi-shard index, it returns the
 * infinite cost at once without requesting any estimate. Otherwise it requests both row counts
 * and, on the planner executor, records them and sets the network cost to the right count times
 * the smaller of the left index count and left node count. It compares the combined cost value
 * with the inherited threshold and logs either outcome at debug level.
 */
package io.siren.federate.core.planner.aqp.cost;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.estimation.JoinCost;
import io.siren.federate.core.planner.aqp.logical.EsTableResolver;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.schema.elasticsearch.EsTable;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;

public class RoutingJoinCostEstimator extends BroadcastJoinCostEstimator {

    private static final Logger LOG = LogManager.getLogger(RoutingJoinCostEstimator.class);


    // Return true if the left side spans more than one node and one of its indices has more than one shard
    private static boolean hasMultipleShards(final LogicalJoin join) {
        // The table is resolved from the left node's first input; a single node id means false,
        // whatever the shard counts.
        final EsTable leftEsTable = EsTableResolver.resolve(join.getLeft().getInput(0));
        if (leftEsTable.getSearchContextIds().getNodeIds().length == 1) {
            return false;
        }

        // Shard counts come from the current cluster state, which is reached through the
        // ClusterService unwrapped from the planner context.
        final ClusterService clusterService =
            join.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
        final Metadata metadata = clusterService.state().metadata();

        for (final String index : leftEsTable.getIndices()) {
            // The loop stops at the first index with more than one shard.
            final IndexMetadata indexMetadata = metadata.index(index);
            if (indexMetadata.getNumberOfShards() > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final LogicalJoin logicalJoin, final CostContext costContext) {

        // When the check fails, no row-count searches run and no row counts are recorded in the
        // metrics.
        if (!hasMultipleShards(logicalJoin)) {
            return CompletableFuture.completedFuture(Pair.of(logicalJoin, costFactory.makeInfiniteCost()));
        }

        // ensure that both have an estimate
        final var rightRowCount =
                rowCountEstimator.estimateRowCount(costContext, logicalJoin.getRight(), logicalJoin.getRightField());

        final var leftRowCount =
                rowCountEstimator.estimateRowCount(costContext, logicalJoin.getLeft(), logicalJoin.getLeftField());

        return CompletableFuture.allOf(rightRowCount, leftRowCount).thenApplyAsync(c -> {
            final Double rightCardinality;
            final Double leftCardinality;
            try {
                leftCardinality = leftRowCount.get();
                rightCardinality = rightRowCount.get();
            } catch (Exception e) {
                throw new PlannerException("Failed to estimate", e);
            }
            costContext.metrics.setLeftRowCount(logicalJoin::toString, leftCardinality::toString);
            costContext.metrics.setRightRowCount(logicalJoin::toString, rightCardinality::toString);

            // Here the left side must be an EsTableScanNode, unlike in hasMultipleShards, which
            // goes through EsTableResolver.
            final EsTable leftEsTable = getElasticsearchTable(logicalJoin.getLeft());
            final int numberOfLeftIndices = leftEsTable.getIndices().length;
            final int numberOfLeftNodes = leftEsTable.getSearchContextIds().getNodeIds().length;
            // Example: 2 indices spread over 5 nodes give phi = 2, so 100,000 right rows give a
            // network cost of 200,000.
            final int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);

            // each right document is sent to as many destinations as the smaller of indices and nodes
            final double networkCost = phi * rightCardinality;
            final double ioCost = 1 * leftCardinality + 1 * rightCardinality;

            final JoinCost cost = costFactory.makeCost(networkCost, ioCost);
            // Unlike the parent class, this compares the value of the combined cost made by the
            // factory with the threshold, not the network cost alone.
            if (cost.getValue() >= maxNetworkCost) {
                LOG.debug("{}: max cost for the broadcast join got reached", logicalJoin);
                return Pair.of(logicalJoin, costFactory.makeInfiniteCost());
            } else {
                LOG.debug("{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}", logicalJoin, cost, rightCardinality, numberOfLeftIndices, numberOfLeftNodes);
                return Pair.of(logicalJoin, cost);
            }

        }, costContext.plannerContext.getExecutor());
    }

}
