/*
 * Estimates the cost of a broadcast join, in which the right side's rows are sent to every node
 * holding the left table. Network cost is the number of left nodes times the right row estimate,
 * and CPU cost is the sum of both row estimates. A plan whose network cost reaches the cap gets
 * infinite cost, so it loses against any finite alternative. Subclasses reuse getEsTable and the
 * cap.
 */
package io.siren.federate.core.planner.job.cost;

import io.siren.federate.core.planner.job.cost.ExecutionContext;
import io.siren.federate.core.planner.job.logical.JoinRel;
import io.siren.federate.core.planner.job.logical.LogicalExchange;
import io.siren.federate.core.planner.job.logical.LogicalScan;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchTable;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class BroadcastJoinCostEstimator extends CostEstimator<JoinRel> {

    private final static int DEFAULT_MAX_NETWORK_COST = 20000000;

    /**
     * Protected so that the index and routing estimators compare their network cost against the
     * same cap, which is 20,000,000 by default.
     */
    protected int maxNetworkCost;

    public BroadcastJoinCostEstimator() {
        super();
        this.maxNetworkCost = DEFAULT_MAX_NETWORK_COST;
    }

    /**
     * Accepts only an exchange and reads the table from its input, which must be a LogicalScan.
     * Any other node type gets an IllegalArgumentException.
     */
    public static ElasticsearchTable getEsTable(RelNode node) {
        if (node instanceof LogicalExchange) {
            return ((LogicalScan) ((LogicalExchange) node).getInput()).getTable();
        }

        throw new IllegalArgumentException(
            String.format(
                "Unexpected instance of %s. This method only supports instances of %s.",
                node.getClass().getSimpleName(),
                LogicalExchange.class.getSimpleName()
            )
        );
    }

    @Override
    public RelOptCost computeCost(JoinRel logicalJoinRel, ExecutionContext context) {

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
        final int numberOfLeftNodes = leftTable.getNodes().length;

        double networkCost = numberOfLeftNodes * rightCardinality;

        double cpuCost = 1d * leftCardinality + 1d * rightCardinality;

        // The test is >=, so reaching the cap is enough. With 3 left nodes and 5,000,000 right
        // rows the network cost is 15,000,000 and stays finite; with 4 nodes it is 20,000,000 and
        // becomes infinite.
        if (networkCost >= maxNetworkCost) {
            return super.costFactory.makeInfiniteCost();
        }

        return super.costFactory.makeCost(networkCost, cpuCost);
    }

}
