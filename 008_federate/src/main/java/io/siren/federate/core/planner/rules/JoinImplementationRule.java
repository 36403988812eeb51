/*
 * Picks the physical join algorithm for a logical AlgoJoin that has a scan among its children and
 * emits it in the Siren convention. A nested loop join is the default and sets the starting cost.
 * Non-equality joins must use an index join or fail, while equality joins compare the multi-index,
 * broadcast and index join costs against the running cheapest choice. The winning class then
 * selects which create method builds the replacement with the same inputs, condition and join
 * type.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.join2.MultiIndexJoin;
import io.siren.federate.core.planner.join2.NestedLoopJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SirenConvention;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.service.ClusterService;

public final class JoinImplementationRule extends RelOptRule {

    /**
     * One statistics holder lives on the singleton and is passed to every cost computation across
     * all matches.
     */
    private final StatisticsMetadata statistics = new StatisticsMetadata();

    public final static JoinImplementationRule INSTANCE = new JoinImplementationRule();

    public static final double UNIT_COST = 1.0;
    public static final double LARGE_COST = 500.0;

    private JoinImplementationRule() {
        super(operand(AlgoJoin.class,
                unordered(operand(SirenTableFunctionScan.class, none()))),                
                JoinImplementationRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        return SirenConvention.CONVENTION;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

        AlgoJoin logicalJoin = call.rel(0);
        // With unordered matching, this is whichever child matched as a scan; its search request
        // feeds the multi-index pushdown check.
        SirenTableFunctionScan origScan = call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();
        // the default strategy is the nested loop join
        RelOptCost cost = NestedLoopJoin.computeCost(statistics, logicalJoin);
        Class<? extends Join> join = NestedLoopJoin.class;
        // Non-equality conditions skip cost comparison entirely: the index join is the only option
        // offered, whatever the nested loop cost.
        if (!RelValidationUtils.isEqualsJoin((Join) logicalJoin)) {
            if (!IndexJoin.canUseIndexJoin(logicalJoin)) {
                throw new IllegalArgumentException("The field for the left side of the join should be indexed or not a runtime field.");
            }
            ClusterService clusterService = logicalJoin.getCluster().getPlanner().getContext().unwrap(ClusterService.class);
            clusterService.state().metadata().settings();
            clusterService.getSettings();
            join = IndexJoin.class;
        } else {
            // Both conditions must hold before the multi-index cost is even computed.
            if (MultiIndexJoin.isPushdownable(logicalJoin, searchRequest) && MultiIndexJoin.hasMultipleShards(logicalJoin)) {
                RelOptCost routingJoinCost = MultiIndexJoin.computeCost(statistics, logicalJoin);
                // isLt is strict, so on a tie the earlier candidate stays; if broadcast costs
                // exactly as much as the nested loop, the nested loop is kept.
                if (routingJoinCost.isLt(cost)) {
                    join = MultiIndexJoin.class;
                    cost = routingJoinCost;
                }
            }
            RelOptCost broadcastJoinCost = BroadcastJoin.computeCost(statistics, logicalJoin);
            // Compared against the running best, which may already be the multi-index join rather
            // than the nested loop.
            if (broadcastJoinCost.isLt(cost)) {
                // the new join is less costly than what we have
                join = BroadcastJoin.class;
                cost = broadcastJoinCost;
            }
            if (IndexJoin.canUseIndexJoin(logicalJoin)) {
                RelOptCost indexJoinCost = IndexJoin.computeCost(statistics, logicalJoin);
                if (indexJoinCost.isLt(cost)) {
                    join = IndexJoin.class;
                    cost = indexJoinCost;
                }
            }
        }
        // The final else is reached only when join is IndexJoin, since the chosen class is always
        // one of the four assigned above.
        if (join == MultiIndexJoin.class) {
            call.transformTo(MultiIndexJoin.create(logicalJoin.getLeft(), 
                    logicalJoin.getRight(), logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else if (join == NestedLoopJoin.class) {
            call.transformTo(NestedLoopJoin.create(logicalJoin.getLeft(), 
                    logicalJoin.getRight(), logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else if (join == BroadcastJoin.class) {
            call.transformTo(BroadcastJoin.create(logicalJoin.getLeft(), 
                    logicalJoin.getRight(), logicalJoin.getCondition(),
                    logicalJoin.getJoinType()));
        } else {
            call.transformTo(IndexJoin.create(logicalJoin.getLeft(), 
                 logicalJoin.getRight(), logicalJoin.getCondition(),
                 logicalJoin.getJoinType()));
        } 
    }

}
