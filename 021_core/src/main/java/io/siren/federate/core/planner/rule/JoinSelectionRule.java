/*
 * Chooses a physical join by cost for an AlgoJoin that has an EsScan input, using a MetadataQuery
 * for statistics. NestedLoopJoin is the baseline. RoutingJoin, BroadcastJoin and IndexJoin are
 * then tried in that order, each only where eligible, and each replaces the choice only if
 * strictly cheaper than the best so far. Joins with several conditions, or with a runtime-field
 * left side, skip costing and must use IndexJoin. The chosen class is then built with the original
 * inputs, condition and join type.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.EsConvention;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.join.NestedLoopJoin;
import io.siren.federate.core.planner.join.RoutingJoin;
import io.siren.federate.core.planner.statistics.MetadataQuery;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.service.ClusterService;

public final class JoinSelectionRule extends RelOptRule {
    /**
     * Held by the shared INSTANCE, so one MetadataQuery serves every match of this rule.
     */
    private final MetadataQuery statistics = new MetadataQuery();

    public static final JoinSelectionRule INSTANCE = new JoinSelectionRule();

    public static final double COST_FACTOR = 1.0d;

    public static final double ROW_THRESHOLD = 500d;

    private JoinSelectionRule() {
        super(
                operand(
                        AlgoJoin.class,
                        unordered(operand(
                                EsScan.class,
                                none()
                        ))
                ), JoinSelectionRule.class.getSimpleName());
    }

    public Convention getOutConvention() {
        return EsConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AlgoJoin logicalJoin = call.rel(0);
        // The second matched node is the EsScan found among the join's inputs; because the operand
        // is unordered it may be either side.
        EsScan origScan = call.rel(1);

        // This request is what RoutingJoin eligibility is checked against.
        SearchRequest searchRequest = origScan.getSearchRequest();

        /*
         * join algorithm selection
         */
        RelOptCost cost = NestedLoopJoin.computeCost(statistics, logicalJoin);
        // NestedLoopJoin stays the result if no candidate is strictly cheaper.
        Class<? extends Join> join = NestedLoopJoin.class;
        // single join condition and normal field
        if (JoinUtils.isSingleCondition(logicalJoin) && !JoinUtils.isRuntimeField(logicalJoin.getLeft())) {
            // Both checks must pass before a routing cost is computed at all.
            if (RoutingJoin.canUseRoutingJoin(logicalJoin, searchRequest)) {
                if (RoutingJoin.isRoutingEligible(logicalJoin)) {
                    RelOptCost routingJoinCost = RoutingJoin.computeCost(statistics, logicalJoin);
                    // isLt is strict, so on a tie the earlier choice stays. If the routing cost
                    // equals the nested loop cost, NestedLoopJoin is kept.
                    if (routingJoinCost.isLt(cost)) {
                        join = RoutingJoin.class;
                        cost = routingJoinCost;
                    }
                }
            }

            RelOptCost broadcastJoinCost = BroadcastJoin.computeCost(statistics, logicalJoin);
            // Compared against the current best, which may already be the routing cost.
            if (broadcastJoinCost.isLt(cost)) {
                join = BroadcastJoin.class;
                cost = broadcastJoinCost;
            }

            // Tried last, so IndexJoin wins only when strictly cheaper than every earlier
            // candidate it was compared with.
            if (IndexJoin.canUseIndexJoin(logicalJoin)) {
                RelOptCost indexJoinCost = IndexJoin.computeCost(statistics, logicalJoin);
                if (indexJoinCost.isLt(cost)) {
                    join = IndexJoin.class;
                    cost = indexJoinCost;
                }
            }
        } else {
            // No cost is compared on this branch; if an index join cannot be used the query is
            // rejected.
            if (IndexJoin.canUseIndexJoin(logicalJoin)) {
                join = IndexJoin.class;
            } else {
                throw new IllegalArgumentException("The field for the left side of the join should be indexed or not a runtime field.");
            }

            ClusterService clusterService = logicalJoin.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
            clusterService.state().metadata().settings();
            clusterService.getSettings();
        }

        // The class chosen above maps to its factory; the final else covers IndexJoin.
        if (join == RoutingJoin.class) {
            call.transformTo(RoutingJoin.create(
                    logicalJoin.getLeft(),
                    logicalJoin.getRight(),
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else if (join == NestedLoopJoin.class) {
            call.transformTo(NestedLoopJoin.create(
                    logicalJoin.getLeft(),
                    logicalJoin.getRight(),
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else if (join == BroadcastJoin.class) {
            call.transformTo(BroadcastJoin.create(
                    logicalJoin.getLeft(),
                    logicalJoin.getRight(),
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else {
            call.transformTo(IndexJoin.create(
                    logicalJoin.getLeft(),
                    logicalJoin.getRight(),
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        }
    }
}
