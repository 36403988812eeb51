package io.siren.federate.core.planner.job.optimizer.cost;

import io.siren.federate.core.planner.job.optimizer.CostContext;
import io.siren.federate.core.planner.job.rel.LogicalJoin;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;

import org.apache.calcite.plan.RelOptCost;

/**
 * This class allows to do a lookup join based on the cost
 */
public class LookupJoinCost extends BroadcastJoinCost{
    /**
     * Only the right side is estimated here, and io weighs each right row 501 times. Example:
     * 1,000 right rows on 2 left nodes give an io of 501,000 and a network cost of 2,000.
     */
    @Override
    public RelOptCost cost(LogicalJoin logicalJoin, CostContext costContext) {
//        Get how many nodes we need to send the data
        final IndexTable elasticsearchTable = getElasticsearchTable(logicalJoin.getLeft());
        final double rightRowCount = rowCountMetric.estimate(costContext, logicalJoin.getRight(), logicalJoin.getRightField());
        final int numberOfLeftNodes = elasticsearchTable.getNodes().length;
//      The lookup is 500 times more expensive than an exchange
        double lookupCost = 500*rightRowCount;
//      This is the cost of the lookup (more costly than a simple send) + the cost of the return
        double io = 1.0 * rightRowCount + lookupCost;
        // Then the cost of sending the response back to the node who asked
        double networkCost = numberOfLeftNodes * rightRowCount;
        if(networkCost >= maxNetworkCost){
            return costFactory.makeInfiniteCost();
        }
        return costFactory.makeCost(networkCost,  io);
    }
}
