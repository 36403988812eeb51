/*
 * Entry point for join costing: it checks that the node is a LogicalJoin, then hands it to the
 * estimator that matches its join type. The four estimators are static singletons, so every call
 * shares them and the static network threshold they read. A node that is not a join, or a join
 * type that matches no case, is rejected with IllegalArgumentException before any future is made.
 */
package io.siren.federate.core.planner.aqp.cost;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public class JoinCostEstimator {

    public static final HashJoinCostEstimator hashJoinEstimator = new HashJoinCostEstimator();
    public static final RoutingJoinCostEstimator routingJoinEstimator = new RoutingJoinCostEstimator();
    public static final BroadcastJoinCostEstimator broadcastJoinEstimator = new BroadcastJoinCostEstimator();
    public static final IndexJoinCostEstimator indexJoinEstimator = new IndexJoinCostEstimator();

    public CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final RelNode relNode,
                                                                     final CostContext context) {
        // Subclasses of LogicalJoin pass this check as well.
        if (relNode instanceof LogicalJoin) {
            return dispatchJoinCost((LogicalJoin) relNode, context);
        }
        throw new IllegalArgumentException("Illegal RelNode (" + relNode.getClass().getSimpleName() + ") passed to " + JoinCostEstimator.class);
    }

    private CompletableFuture<Pair<RelNode, RelOptCost>> dispatchJoinCost(final LogicalJoin logicalJoin,
                                                                          final CostContext context) {
        // A join type that matches none of the four cases falls through to the throw after the
        // switch, and a null join type makes the enum switch throw NullPointerException.
        switch (logicalJoin.getJoinType()) {
            case HASH_JOIN:
                return hashJoinEstimator.estimateCost(logicalJoin, context);
            case ROUTING_JOIN:
                return routingJoinEstimator.estimateCost(logicalJoin, context);
            case BROADCAST_JOIN:
                return broadcastJoinEstimator.estimateCost(logicalJoin, context);
            case INDEX_JOIN:
                return indexJoinEstimator.estimateCost(logicalJoin, context);
        }
        throw new IllegalArgumentException("An undefined logical join was passed to the cost estimator");
    }

}
