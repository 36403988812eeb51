/*
 * Prices an index join from the right row estimate only. Network matches the broadcast formula,
 * while io charges INDEX_IO_FACTOR plus UNIT_COST, which is 501 per right row. For example, 2 left
 * index names and 10 right rows give {20 network}{5010 io}, and the maxNetworkCost threshold from
 * BroadcastJoinCostEstimator still applies.
 */
package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;

public class IndexJoinCostEstimator extends BroadcastJoinCostEstimator{
    @Override
    public RelOptCost estimate(final LogicalJoin logicalJoin, final CostContext costContext) {
        final ElasticsearchTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
        final double rightRowCount = helper.estimateTotal(costContext, logicalJoin.getRight(), logicalJoin.getRightJoinField());
        final int numberOfLeftNodes = elasticsearchTable.getIndexNames().length;
        final double networkCost = numberOfLeftNodes * rightRowCount;
        final double ioCost = (INDEX_IO_FACTOR * rightRowCount) + (UNIT_COST * rightRowCount);
        if (networkCost >= maxNetworkCost) {
            return costFactory.huge();
        }
        return costFactory.create(networkCost, ioCost);
    }
}
