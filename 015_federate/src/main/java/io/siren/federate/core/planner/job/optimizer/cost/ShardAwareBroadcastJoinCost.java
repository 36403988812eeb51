/*
 * Costs a broadcast join where right-hand rows go to a bounded number of left-hand targets, but
 * only when the left index has more than one shard on a multi-node cluster; otherwise the cost is
 * infinite and the optimizer will not prefer it. Network cost is min(left index count, left node
 * count) times the right row estimate. IO is the sum of both row estimates. Network cost at or
 * above maxNetworkCost also gives infinite cost.
 */
package io.siren.federate.core.planner.job.optimizer.cost;

import io.siren.federate.core.planner.job.optimizer.CostContext;
import io.siren.federate.core.planner.job.optimizer.NetworkIoCost;
import io.siren.federate.core.planner.job.rel.JoinInputs;
import io.siren.federate.core.planner.job.rel.LogicalJoin;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;

public class ShardAwareBroadcastJoinCost extends BroadcastJoinCost {
    private static final Logger LOG = LogManager.getLogger(ShardAwareBroadcastJoinCost.class);

    /**
     * Reads the left table from the first input of the left node, returns false on a single-node
     * cluster, else true as soon as any left index has more than one shard in cluster-state
     * metadata.
     */
    private static boolean hasMultipleShards(LogicalJoin join) {
        // We check if the first left LogicalExchange of the join has multiple shards
        final IndexTable leftEsTable = JoinInputs.getElasticsearchTable(join.getLeft().getInput(0));
        if (leftEsTable.getCluster().getNodes().length == 1) {
            return false;
        }
        // The ClusterService is taken from the planner context rather than from CostContext.
        final ClusterService clusterService = join.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
        final Metadata metadata = clusterService.state().metadata();
        for (String index : leftEsTable.getIndices()) {
            final IndexMetadata indexMetadata = metadata.index(index);
            if (indexMetadata.getNumberOfShards() > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RelOptCost cost(LogicalJoin logicalJoin, CostContext costContext) {

        if (!hasMultipleShards(logicalJoin)) {
            return costFactory.makeInfiniteCost();
        }

//        Estimate the row counts of both sides of the join
        final double rightRowCount = rowCountMetric.estimate(costContext, logicalJoin.getRight(), logicalJoin.getRightField());
        final double leftRowCount = rowCountMetric.estimate(costContext, logicalJoin.getLeft(), logicalJoin.getLeftField());
//        Get how many nodes we need to send the data
        final IndexTable leftEsTable = getElasticsearchTable(logicalJoin.getLeft());
        // leftEsTable comes from BroadcastJoinCost.getElasticsearchTable, which throws
        // IllegalArgumentException unless the left input is a LogicalExchange over a LogicalScan.
        final int numberOfLeftIndices = leftEsTable.getIndices().length;
        final int numberOfLeftNodes = leftEsTable.getCluster().getNodes().length;
        // Example: 3 indices on 5 nodes gives phi 3; with 10000 right rows the network cost is
        // 30000.
        final int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);
        // Multiply by Phi as we're sending one packet to each shard required on the LHS
        double networkCost = phi * rightRowCount;
        // count what is read on both sides
        double io = 1.0 * leftRowCount + 1.0 * rightRowCount;

        NetworkIoCost cost = costFactory.makeCost(networkCost, io);

        // The check uses >=, so for example phi 4 times 5000000 right rows, exactly 20000000,
        // already returns infinite cost.
        if (cost.getNetworkCost() >= maxNetworkCost) {
            LOG.debug("{}: max cost for the broadcast join got reached", logicalJoin);
            return costFactory.makeInfiniteCost();
        } else {

            LOG.debug("{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}", logicalJoin, cost, rightRowCount, numberOfLeftIndices, numberOfLeftNodes);

            return cost;
        }
    }
}
