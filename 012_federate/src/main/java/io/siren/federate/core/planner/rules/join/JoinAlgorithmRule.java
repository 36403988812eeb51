/*
 * Turns a logical join that names its join algorithm into the matching physical join, keeping the
 * inputs, condition and join type. A join with no algorithm is left for UnspecifiedJoinRule, which
 * builds a broadcast join in that case.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.HashJoinFactory;
import io.siren.federate.core.planner.rel.JoinRelFactory;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class JoinAlgorithmRule extends RelOptRule {

    public static final JoinAlgorithmRule INSTANCE =
            new JoinAlgorithmRule();

    JoinAlgorithmRule() {
        super(operand(JoinRelFactory.class, none()), JoinAlgorithmRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        JoinRelFactory logicalJoin = call.rel(0);
        // Returning without transformTo leaves the plan unchanged for this match; without this
        // guard the switch below would fail on the null value.
        if(logicalJoin.getJoinAlgorithm() == null) {
            return;
        }
        Join join;
        switch (logicalJoin.getJoinAlgorithm()) {
            case BROADCAST_JOIN:
                join = BroadcastJoinFactory.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                        logicalJoin.getCondition(), logicalJoin.getJoinType());
                break;
            case HASH_JOIN:
                join = HashJoinFactory.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                        logicalJoin.getCondition(), logicalJoin.getJoinType());
                break;
            // Any other algorithm value stops planning with a PlannerException that names it.
            default: throw new PlannerException("The join algorithm [{}] is not supported", logicalJoin.getJoinAlgorithm());
        }
        call.transformTo(join);
    }
}
