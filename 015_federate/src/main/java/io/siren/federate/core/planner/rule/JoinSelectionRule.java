/*
 * Picks the physical join algorithm for a FederateJoin that has a FunctionScanFactory among its
 * inputs and replaces the join with that algorithm's relation. Joins with more than one condition
 * go straight to IndexJoin, or fail when it cannot apply. Single-condition joins start from
 * HashJoinRel's cost and then try RoutingJoin, BroadcastJoin and IndexJoin in turn, switching only
 * to a strictly cheaper candidate. All estimates come from one QueryStatistics instance held by
 * the single shared rule instance.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.FederateJoin;
import io.siren.federate.core.planner.rel.FunctionScanFactory;
import io.siren.federate.core.planner.rel.HashJoinRel;
import io.siren.federate.core.planner.rel.IndexJoin;
import io.siren.federate.core.planner.rel.JoinStatsUtils;
import io.siren.federate.core.planner.rel.JoinUtils;
import io.siren.federate.core.planner.rel.LogicalDataConvention;
import io.siren.federate.core.planner.rel.RoutingJoin;
import io.siren.federate.core.planner.statistics.QueryStatistics;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;

/**
 * Determine the best join for the {@link FederateJoin} and transform it into the correct physical rule.
 */
public final class JoinSelectionRule extends RelOptRule {
    /**
     * Created once with the rule and reused by every match, since the constructor is private and
     * the rule is reached only through INSTANCE.
     */
    private final QueryStatistics statistics = new QueryStatistics();
    public static final JoinSelectionRule INSTANCE = new JoinSelectionRule();
    public static final double UNIT_FACTOR = 1.0;
    public static final double ROW_LIMIT = 500d;

    /**
     * Matches a FederateJoin with a FunctionScanFactory as any one of its inputs; none() requires
     * that scan to have no operands of its own.
     */
    private JoinSelectionRule() {
        super(
            operand(FederateJoin.class,
                unordered(
                    operand(FunctionScanFactory.class, none())
                )),
            JoinSelectionRule.class.getSimpleName()
        );
    }


    @Override
    public Convention getOutConvention() {
        return LogicalDataConvention.INSTANCE;
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        // Retrieve matched relations
        final FederateJoin logicalJoin = call.rel(0);
        // call.rel(1) is the scan matched by the inner operand; its search request is needed only
        // for the RoutingJoin support test.
        final FunctionScanFactory origScan = call.rel(1);
        final SearchRequest searchRequest = origScan.getSearchRequest();
        // Use HashJoin as initial value, since it has the highest cost
        RelOptCost cost = HashJoinRel.computeCost(statistics, logicalJoin); // compare with HashJoin(worst-case)
        Class<? extends Join> join = HashJoinRel.class;

        // Multi-condition joins skip cost comparison: IndexJoin is the only option, and a join it
        // cannot serve is rejected with IllegalArgumentException instead of falling back to a hash
        // join.
        if (!JoinUtils.hasSingleCondition(logicalJoin)) {
            // Only handle IndexJoin here
            if (!IndexJoin.isApplicable(logicalJoin)) {
                throw new IllegalArgumentException("The field for the left side of the join should be indexed or not a runtime field.");
            }

            // Set the possible number of lookups
            ClusterService clusterService = logicalJoin.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
            Settings dynamicSettings = clusterService.state().metadata().settings();
            Settings nodeSettings = clusterService.getSettings();
            JoinStatsUtils.setMaxLookups(statistics, logicalJoin, PlannerSettings.CONFIG_INDEX_JOIN_MAX_LOOKUPS.get(dynamicSettings, nodeSettings));

            // Use IndexJoin here without comparing with the other joins.
            join = IndexJoin.class;
        } else {
            // Use RoutingJoin if:
            // 1. RoutingJoin required conditions are met (validation rule)
            // 2. RoutingJoin beats current cost
            if (RoutingJoin.isSupported(logicalJoin, searchRequest)
                && RoutingJoin.isApplicable(logicalJoin)
            ) {
                // RoutingJoin is costed only when it both supports the search request and applies
                // to the join.
                RelOptCost routingJoinCost = RoutingJoin.computeCost(statistics, logicalJoin);
                // Each comparison uses isLt, so only a strictly lower cost replaces the current
                // choice and a tie keeps the earlier algorithm.
                if (routingJoinCost.isLt(cost)) {
                    join = RoutingJoin.class;
                    cost = routingJoinCost;
                }
            }

            // Use BroadcastJoin if it beats current cost
            RelOptCost broadcastJoinCost = BroadcastJoin.computeCost(statistics, logicalJoin);
            // Example: with hash 100, routing 80, broadcast 80 and index 90, routing replaces
            // hash, broadcast only ties routing and is skipped, and index is higher, so
            // RoutingJoin is produced.
            if (broadcastJoinCost.isLt(cost)) {
                join = BroadcastJoin.class;
                cost = broadcastJoinCost;
            }

            // Use IndexJoin if possible
            if (IndexJoin.isApplicable(logicalJoin)) {
                RelOptCost indexJoinCost = IndexJoin.computeCost(statistics, logicalJoin);
                if (indexJoinCost.isLt(cost)) {
                    join = IndexJoin.class;
                    cost = indexJoinCost;
                }
            }
        }
        // Transform to the cheapest join
        if (join == RoutingJoin.class) {
            call.transformTo(RoutingJoin.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(),
                logicalJoin.getCondition(),
                logicalJoin.getJoinType()
            ));
        } else if (join == HashJoinRel.class) {
            call.transformTo(HashJoinRel.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(),
                logicalJoin.getCondition(),
                logicalJoin.getJoinType()
            ));
        } else if (join == BroadcastJoin.class) {
            call.transformTo(BroadcastJoin.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(),
                logicalJoin.getCondition(),
                logicalJoin.getJoinType()
            ));
        } else {
            call.transformTo(IndexJoin.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(),
                logicalJoin.getCondition(),
                logicalJoin.getJoinType()
            ));
        }
    }
}
