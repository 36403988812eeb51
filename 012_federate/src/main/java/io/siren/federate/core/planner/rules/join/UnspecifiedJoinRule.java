/*
 * Gives a logical join that names no algorithm a broadcast join with the same inputs, condition
 * and join type. Joins that do name one are left to JoinAlgorithmRule, so the two rules split the
 * null and non-null cases between them.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.JoinRelFactory;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class UnspecifiedJoinRule extends RelOptRule {

    public static final UnspecifiedJoinRule INSTANCE =
            new UnspecifiedJoinRule();

    UnspecifiedJoinRule() {
        super(operand(JoinRelFactory.class, none()), UnspecifiedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        JoinRelFactory logicalJoin = call.rel(0);
        // A non-null algorithm makes this match a no-op.
        if(logicalJoin.getJoinAlgorithm() == null) { // no join algorithm specified: fall back to broadcast join
            Join join = BroadcastJoinFactory.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
            call.transformTo(join);
        }
    }
}
