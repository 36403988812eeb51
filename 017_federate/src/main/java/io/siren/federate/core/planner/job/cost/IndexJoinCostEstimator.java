/*
 * Costs an index join. The right side is sent to each left node as in a broadcast join, but CPU is
 * charged per right row for a lookup, and the left row count is never estimated.
 */
package io.siren.federate.core.planner.job.cost;

import io.siren.federate.core.planner.job.cost.ExecutionContext;
import io.siren.federate.core.planner.job.logical.JoinRel;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;

public class IndexJoinCostEstimator extends BroadcastJoinCostEstimator {

    @Override
    public RelOptCost computeCost(JoinRel logicalJoinRel, ExecutionContext context) {

        final ElasticsearchTable leftTable = getEsTable(logicalJoinRel.getLeft());

        double rightCardinality = super.rowCountEstimator.estimateRowCount(
            context,
            logicalJoinRel.getRight(),
            logicalJoinRel.getRightJoinKeys()
        );

        final int numberOfLeftNodes = leftTable.getNodes().length;

        // Together with the extra 1, each right row costs 501 CPU units. For example, 2,000 right
        // rows give a CPU cost of 1,002,000, and the inherited network cap still applies.
        final int avgRooToRowFetch = 500;

        double networkCost = numberOfLeftNodes * rightCardinality;
        double cpuCost = avgRooToRowFetch * rightCardinality + 1 * rightCardinality;

        if (networkCost >= maxNetworkCost) {
            return super.costFactory.makeInfiniteCost();
        }

        return super.costFactory.makeCost(networkCost, cpuCost);
    }

}
