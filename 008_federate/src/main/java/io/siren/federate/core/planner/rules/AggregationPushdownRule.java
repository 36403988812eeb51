package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.join2.MultiIndexJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Picks a default algorithm for a join without one: an index join when the join could be routed and
 * an index join can run it, or when the left side holds runtime fields; a broadcast join otherwise.
 */
public final class AggregationPushdownRule extends RelOptRule {

    public static final AggregationPushdownRule INSTANCE = new AggregationPushdownRule();

    private AggregationPushdownRule() {
        super(operand(AlgoJoin.class, unordered(operand(SirenTableFunctionScan.class, none()))),
                AggregationPushdownRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final AlgoJoin logicalJoin = call.rel(0);
        if (logicalJoin.getAlgoType() != null) {
            return;
        }
        final SirenTableFunctionScan scan = call.rel(1);
        final Join join;
        if (MultiIndexJoin.isPushdownable(logicalJoin, scan.getSearchRequest()) && IndexJoin.canUseIndexJoin(logicalJoin)
                || RelValidationUtils.validateNotRuntime(logicalJoin.getLeft(), null) != null) {
            join = IndexJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType());
        } else {
            join = BroadcastJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType());
        }
        call.transformTo(join);
    }
}
