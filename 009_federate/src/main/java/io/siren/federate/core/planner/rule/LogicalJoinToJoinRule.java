/*
 * Rewrites every matched algorithm join into a broadcast join with the same inputs, condition and
 * join type, whatever algorithm it carries.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.SirenConvention;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * A rule that converts a logical join into a broadcast join.
 */
public class LogicalJoinToJoinRule extends RelOptRule {

    public static final LogicalJoinToJoinRule INSTANCE = new LogicalJoinToJoinRule();

    LogicalJoinToJoinRule() {
        // Matches any AlgoJoin whatever its chosen algorithm, with no constraint on its
        // inputs.
        super(RelOptRule.operand(AlgoJoin.class, RelOptRule.none()),
                LogicalJoinToJoinRule.class.getSimpleName());
    }

    /**
     * Declares the Siren convention as the calling convention of this rule's output.
     */
    public Convention getOutConvention() {
        return SirenConvention.CONVENTION;
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        AlgoJoin logicalJoin = relOptRuleCall.rel(0);

        // There is no check on the join's algorithm here, so an algorithm already chosen is
        // replaced by broadcast.
        final Join join =  BroadcastJoin.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(), logicalJoin.getCondition(),
                logicalJoin.getJoinType()
        );

        relOptRuleCall.transformTo(join);
    }

}
