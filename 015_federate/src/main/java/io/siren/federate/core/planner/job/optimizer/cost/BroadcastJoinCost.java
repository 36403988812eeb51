package io.siren.federate.core.planner.job.optimizer.cost;

import io.siren.federate.core.planner.job.optimizer.CostContext;
import io.siren.federate.core.planner.job.rel.LogicalExchange;
import io.siren.federate.core.planner.job.rel.LogicalJoin;
import io.siren.federate.core.planner.job.rel.LogicalScan;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

/**
 * Estimates the cost of broadcasting the right-hand side RowSet
 * to every node of the left-hand side ElasticSearchTable.
 * With:
 * <ul>
 *     <li>LHS = Left Hand Side</li>
 *     <li>RHS = Right Hand Side</li>
 * </ul>
 */
public class BroadcastJoinCost extends BaseJoinCost<LogicalJoin> {

    /**
     * A network cost at or above this bound makes the join infinitely costly, which rules it out.
     * Subclasses compare against the same maxNetworkCost field.
     */
    private final static int MAX_NETWORK_COST = 20000000;
    protected int maxNetworkCost = MAX_NETWORK_COST;
    /**
     * Only a LogicalExchange over a LogicalScan is supported. Any other node throws
     * IllegalArgumentException.
     */
    public static IndexTable getElasticsearchTable(RelNode node) {
        if (node instanceof LogicalExchange) {
            return ((LogicalScan) ((LogicalExchange) node).getInput()).getIndexTable();
        }

        throw new IllegalArgumentException(String.format("Unexpected instance of %s. " +
                "This method only supports instances of %s.", node.getClass().getSimpleName(),
            LogicalExchange.class.getSimpleName()));
    }

    @Override
    public RelOptCost cost(LogicalJoin logicalJoin, CostContext costContext) {
//        Estimate the row counts of both sides of the join
        final double rightRowCount = rowCountMetric.estimate(costContext, logicalJoin.getRight(), logicalJoin.getRightField());
        final double leftRowCount = rowCountMetric.estimate(costContext, logicalJoin.getLeft(), logicalJoin.getLeftField());
//        Get how many nodes we need to send the data
        final IndexTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
        // Example: 3 left nodes, 1,000 right rows and 5,000 left rows give a network cost of 3,000
        // and an io of 6,000.
        final int numberOfLeftNodes = elasticsearchTable.getNodes().length;
        // Multiply by the number of left node as we're sending the RHS to each of them
        double networkCost = numberOfLeftNodes * rightRowCount;
        // count what is read on both sides
        double io = 1.0 * leftRowCount + 1.0 * rightRowCount;

        if(networkCost >= maxNetworkCost){
            return costFactory.makeInfiniteCost();
        }
        return costFactory.makeCost(networkCost,  io);
    }
}
