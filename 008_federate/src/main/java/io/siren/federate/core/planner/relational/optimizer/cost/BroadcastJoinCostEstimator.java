/*
 * Estimates a broadcast join. Network is the number of index names of the left-side table times
 * the right row estimate, and io is the sum of both row estimates. For example, 3 left index names
 * and 1000 right rows give network 3000, with io equal to 1000 plus the left rows. A cost whose
 * network reaches maxNetworkCost becomes HUGE; the field is protected so subclasses share the
 * threshold.
 */
package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class BroadcastJoinCostEstimator extends CostEstimator<LogicalJoin> {
    private static final int DEFAULT_MAX_NETWORK_COST = 2_000_0000;
    protected int maxNetworkCost = DEFAULT_MAX_NETWORK_COST;

    public static ElasticsearchTable getElasticsearchTable(final RelNode node) {
        // The left input must be a LogicalExchange whose input is a LogicalTableFunctionScan, or
        // the cast fails; any other node type is rejected with IllegalArgumentException.
        if (node instanceof LogicalExchange) {
            return ((LogicalTableFunctionScan) ((LogicalExchange) node).getInput()).getIndexTable();
        }
        else {
            throw new IllegalArgumentException(String.format("Unexpected instance of %s. This method only supports instances of %s.", node.getClass().getSimpleName(), LogicalExchange.class.getSimpleName()));
        }
    }

    @Override
    public RelOptCost estimate(final LogicalJoin logicalJoin, final CostContext costContext) {
        final double rightRowCount = helper.estimateTotal(costContext, logicalJoin.getRight(), logicalJoin.getRightJoinField());
        final double leftRowCount = helper.estimateTotal(costContext, logicalJoin.getLeft(), logicalJoin.getLeftJoinField());
        final ElasticsearchTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
        final int numberOfLeftNodes = elasticsearchTable.getIndexNames().length;
        final double networkCost = numberOfLeftNodes * rightRowCount;
        final double ioCost = (UNIT_COST * leftRowCount) + (UNIT_COST * rightRowCount);
        if (networkCost >= maxNetworkCost) {
            return costFactory.huge();
        }
        return costFactory.create(networkCost, ioCost);
    }
}
