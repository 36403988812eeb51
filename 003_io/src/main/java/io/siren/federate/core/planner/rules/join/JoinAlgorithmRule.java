/*
 * Replaces a LogicalJoin that has an algorithm type set with the physical join of that type,
 * keeping its inputs, condition and join type. Broadcast and hash are the only supported types,
 * and any other type raises a PlannerException.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.HashJoin;
import io.siren.federate.core.planner.rel.LogicalJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class JoinAlgorithmRule extends RelOptRule {
    public static final JoinAlgorithmRule INSTANCE = new JoinAlgorithmRule();

    JoinAlgorithmRule() {
        super(operand(LogicalJoin.class, none()), JoinAlgorithmRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        LogicalJoin logicalJoin = call.rel(0);
        // No transformation is registered, so a join without a chosen algorithm stays as it is.
        if (logicalJoin.getAlgoType() == null) {
            return;
        }

        Join join;

        switch (logicalJoin.getAlgoType()) {
            case BROADCAST_JOIN:
                join = BroadcastJoin.create(logicalJoin.getLeft(),
                    logicalJoin.getRight(),
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType());
                break;
            case HASH_JOIN:
                join = HashJoin.create(logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
                break;
            default:
                throw new PlannerException("The join algorithm [{}] is not supported", logicalJoin.getAlgoType());
        }

        // The new join takes the place of the logical join in the plan.
        call.transformTo(join);
    }
}
