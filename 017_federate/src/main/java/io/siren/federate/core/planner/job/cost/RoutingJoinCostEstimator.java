/*
 * Costs a routing join, in which right rows go only to min(left index count, left routing node
 * count) targets instead of to every left node. A join whose left table is not split across shards
 * gets infinite cost before any row estimation. Otherwise network cost is that target count times
 * the right row estimate, and CPU cost is the sum of both row estimates. The inherited network cap
 * turns the cost infinite once it is reached.
 */
package io.siren.federate.core.planner.job.cost;

import io.siren.federate.core.planner.job.cost.ExecutionContext;
import io.siren.federate.core.planner.job.cost.PlanCost;
import io.siren.federate.core.planner.job.logical.JoinRel;
import io.siren.federate.core.planner.job.logical.LogicalRelUtils;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;

public class RoutingJoinCostEstimator extends BroadcastJoinCostEstimator {

    private final static Logger logger = LogManager.getLogger(RoutingJoinCostEstimator.class);

    /**
     * Reads the table under the left input's first input. With a single routing node the answer is
     * false. Otherwise it is true as soon as any of the table's indices has more than one shard,
     * according to the cluster metadata unwrapped from the planner context that
     * JobPlanner.createRelBuilder set up. A table with no indices yields false.
     */
    private static boolean hasMultipleShards(final JoinRel joinRel) {
        final ElasticsearchTable table = LogicalRelUtils.getEsTable(joinRel.getLeft().getInput(0));
        if (table.getRouting().getNodes().length == 1) return false;
        else {
            final Metadata metadata = joinRel.getCluster().getPlanner().getContext().unwrap(Metadata.class);
            for (final String index : table.getIndices()) {
                IndexMetadata indexMetadata = metadata.index(index);
                if (indexMetadata.getNumberOfShards() > 1) return true;
            }
        }
        return false;
    }

    @Override
    public RelOptCost computeCost(JoinRel logicalJoinRel, ExecutionContext context) {

        if (!hasMultipleShards(logicalJoinRel)) return costFactory.makeInfiniteCost();

        double rightCardinality = super.rowCountEstimator.estimateRowCount(
            context,
            logicalJoinRel.getRight(),
            logicalJoinRel.getRightJoinKeys()
        );

        double leftCardinality = super.rowCountEstimator.estimateRowCount(
            context,
            logicalJoinRel.getLeft(),
            logicalJoinRel.getLeftJoinKeys()
        );

        final ElasticsearchTable leftTable = getEsTable(logicalJoinRel.getLeft());
        final int numberOfLeftIndices = leftTable.getIndices().length;
        final int numberOfLeftNodes = leftTable.getRouting().getNodes().length;

        // For example, 2 left indices spread over 5 routing nodes give phi = 2, so 1,000,000 right
        // rows cost 2,000,000 in network.
        final int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);
        final double networkCost = phi * rightCardinality;

        final double cpuCost = 1d * leftCardinality + 1d * rightCardinality;

        final PlanCost cost = costFactory.makeCost(
            networkCost,
            cpuCost
        );

        // The check reads the network part of the built cost, so the CPU part never triggers the
        // cap. Reaching the cap is logged at debug before the infinite cost is returned.
        if (cost.getNetworkCost() >= maxNetworkCost) {
            logger.debug("{}: max cost for the broadcast join got reached", logicalJoinRel);
            return costFactory.makeInfiniteCost();
        }

        logger.debug(
            "{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}",
            logicalJoinRel,
            cost,
            rightCardinality,
            numberOfLeftIndices,
            numberOfLeftNodes
        );

        return cost;
    }

}
