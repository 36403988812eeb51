/*
 * Prices a routing join like a broadcast join, but multiplies the right rows by the smaller of the
 * left table's concrete index count and its search-lock node count. Routing only applies when the
 * left data spans several nodes and at least one concrete index has more than one shard; otherwise
 * the cost is HUGE. Shard counts come from the cluster state, reached through the planner context.
 */
package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.sql.logical.ElasticsearchJoinUtils;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.relational.optimizer.NetworkCost;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;

public class RoutingJoinCostEstimator extends BroadcastJoinCostEstimator {
    private static final Logger LOGGER = LogManager.getLogger(RoutingJoinCostEstimator.class);

    private static boolean hasMultipleShards(final LogicalJoin join) {
        final ElasticsearchTable leftEsTable = ElasticsearchJoinUtils.getElasticsearchTable(join.getLeft().getInput(0));
        // with a single node the routing join is not applicable
        if (leftEsTable.getSearchLocks().getNodeIds().length == 1) {
            return false;
        }
        final ClusterService clusterService = join.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
        final Metadata metadata = clusterService.state().metadata();
        for (final String index : leftEsTable.getConcreteIndexes()) {
            final IndexMetadata indexMetadata = metadata.index(index);
            // One multi-shard index is enough to return true; if all indices have a single shard
            // the result is false.
            if (indexMetadata.getNumberOfShards() > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RelOptCost estimate(final LogicalJoin logicalJoin, final CostContext costContext) {
        if (!hasMultipleShards(logicalJoin)) {
            return costFactory.huge();
        }
        final double rightRowCount = helper.estimateTotal(costContext, logicalJoin.getRight(), logicalJoin.getRightJoinField());
        final double leftRowCount = helper.estimateTotal(costContext, logicalJoin.getLeft(), logicalJoin.getLeftJoinField());
        final ElasticsearchTable leftEsTable = getElasticsearchTable(logicalJoin.getLeft());
        final int numberOfLeftIndices = leftEsTable.getConcreteIndexes().length;
        final int numberOfLeftNodes = leftEsTable.getSearchLocks().getNodeIds().length;
        // For example, 4 concrete indices on 2 nodes with 1000 right rows give phi 2 and network
        // 2000; io is the left plus right rows.
        int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);
        final double networkCost = phi * rightRowCount;
        final double ioCost = (UNIT_COST * leftRowCount) + (UNIT_COST * rightRowCount);
        final NetworkCost cost = costFactory.create(networkCost, ioCost);
        // The threshold is checked on the built cost, and both outcomes are logged at debug level.
        if (cost.getNetwork() >= maxNetworkCost) {
            LOGGER.debug("{}: max cost for the broadcast join got reached", logicalJoin);
            return costFactory.huge();
        }
        LOGGER.debug("{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}", logicalJoin, cost, rightRowCount, numberOfLeftIndices, numberOfLeftNodes);
        return cost;
    }
}
