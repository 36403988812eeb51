/*
 * Entry point for plan costs. Only LogicalJoin nodes are accepted, and each one is routed by its
 * algorithm type to one of four estimators held in static fields, so every dispatcher shares the
 * same instances. Any other node, or an algorithm type without a case, ends in
 * IllegalArgumentException rather than a default cost.
 */
package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.relational.optimizer.CostContext;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class JoinCostDispatcher {
    public static final HashJoinCostEstimator hashJoinEstimator = new HashJoinCostEstimator();
    public static final RoutingJoinCostEstimator routingJoinEstimator = new RoutingJoinCostEstimator();
    public static final BroadcastJoinCostEstimator broadcastJoinEstimator = new BroadcastJoinCostEstimator();
    public static final IndexJoinCostEstimator indexJoinEstimator = new IndexJoinCostEstimator();

    public RelOptCost estimate(final RelNode relNode, final CostContext context) {
        if (relNode instanceof LogicalJoin) {
                return estimateJoin((LogicalJoin) relNode, context);
        }
        throw new IllegalArgumentException("Illegal RelNode (" + relNode.getClass().getSimpleName() + ") passed to " + JoinCostDispatcher.class);
    }

    private RelOptCost estimateJoin(final LogicalJoin logicalJoin, final CostContext context) {
        // A new join algorithm type needs its own case here and an estimator; otherwise it reaches
        // the default branch and estimation throws.
        switch (logicalJoin.getAlgoType()) {
            case HASH_JOIN:
                return hashJoinEstimator.estimate(logicalJoin, context);
            case ROUTING_JOIN:
                return routingJoinEstimator.estimate(logicalJoin, context);
            case BROADCAST_JOIN:
                return broadcastJoinEstimator.estimate(logicalJoin, context);
            case INDEX_JOIN:
                return indexJoinEstimator.estimate(logicalJoin, context);
            default:
                throw new IllegalArgumentException("An undefined logical join was passed to the cost estimator");
        }
    }
}
