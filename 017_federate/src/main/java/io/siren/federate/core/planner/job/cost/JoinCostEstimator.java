/*
 * Dispatches cost estimation by join type. Only JoinRel nodes are accepted, and each of the four
 * join types maps to one shared estimator whose cost is returned unchanged. A non-join node or a
 * join type outside those four raises IllegalArgumentException.
 */
package io.siren.federate.core.planner.job.cost;

import io.siren.federate.core.planner.job.cost.ExecutionContext;
import io.siren.federate.core.planner.job.logical.JoinRel;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class JoinCostEstimator {

    /**
     * These instances are static, so every JoinCostEstimator shares them, together with their
     * state such as maxNetworkCost.
     */
    public final static HashJoinCostEstimator hashJoinCostEstimator = new HashJoinCostEstimator();
    public final static RoutingJoinCostEstimator routingJoinCostEstimator = new RoutingJoinCostEstimator();
    public final static BroadcastJoinCostEstimator broadcastJoinCostEstimator = new BroadcastJoinCostEstimator();
    public final static IndexJoinCostEstimator indexJoinCostEstimator = new IndexJoinCostEstimator();

    public RelOptCost estimateCost(RelNode logicalRelNode, ExecutionContext context) {
        if (logicalRelNode instanceof JoinRel) {
            return estimateJoinCost((JoinRel) logicalRelNode, context);
        }
        throw new IllegalArgumentException("Illegal RelNode (" + logicalRelNode.getClass().getSimpleName() + ") passed to " + JoinCostEstimator.class);
    }

    private RelOptCost estimateJoinCost(JoinRel logicalJoinRel, ExecutionContext context) {
        switch (logicalJoinRel.getJoinType()) {
            case HASH_JOIN:
                return hashJoinCostEstimator.computeCost(logicalJoinRel, context);
            case ROUTING_JOIN:
                return routingJoinCostEstimator.computeCost(logicalJoinRel, context);
            case BROADCAST_JOIN:
                return broadcastJoinCostEstimator.computeCost(logicalJoinRel, context);
            case INDEX_JOIN:
                return indexJoinCostEstimator.computeCost(logicalJoinRel, context);
            default:
                throw new IllegalArgumentException("An undefined logical join was passed to the cost estimator");
        }
    }

}
