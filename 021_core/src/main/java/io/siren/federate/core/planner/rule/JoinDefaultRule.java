/*
 * For an AlgoJoin with no explicit algorithm type, picks IndexJoin or BroadcastJoin and registers
 * it as equivalent. Joins that already carry a type are left untouched, which leaves them to the
 * explicit-algorithm rule.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Picks a default join algorithm for joins without an explicit one.
 */
public final class JoinDefaultRule extends RelOptRule {

    public static final JoinDefaultRule INSTANCE = new JoinDefaultRule();

    private JoinDefaultRule() {
        super(operand(AlgoJoin.class,
                none()), JoinDefaultRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AlgoJoin logicalJoin = call.rel(0);

        if (logicalJoin.getAlgoType() == null) {
            Join join;
            // && binds before ||, so IndexJoin is chosen when the join is routable and an index
            // join is usable, or when the left side is a runtime field. A runtime-field left side
            // therefore always gets IndexJoin.
            if (JoinUtils.isRoutable(logicalJoin) && IndexJoin.canUseIndexJoin(logicalJoin)
                    || JoinUtils.isRuntimeField(logicalJoin.getLeft())) {
                join = IndexJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
            } else {
                // Every other untyped join falls back to BroadcastJoin.
                join = BroadcastJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
            }

            call.transformTo(join);
        }
    }
}
