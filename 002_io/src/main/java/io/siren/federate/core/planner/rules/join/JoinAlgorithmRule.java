/*
 * Turns a SirenJoin into the physical join named by its algorithm field. A broadcast or hash join
 * is built from the original inputs, condition and join type. A join with no algorithm set is left
 * untouched. Any other algorithm value stops planning with a PlannerException.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.HashJoinFactory;
import io.siren.federate.core.planner.rel.SirenJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class JoinAlgorithmRule extends RelOptRule {

    public final static JoinAlgorithmRule INSTANCE = new JoinAlgorithmRule();

    JoinAlgorithmRule() {
        super(operand(SirenJoin.class, none()), JoinAlgorithmRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SirenJoin logicalJoin = call.rel(0);
        // With no algorithm chosen, this rule makes no transformation, so the join stays as it is
        // for any other rule that matches it.
        if (logicalJoin.getAlgorithm() == null) {
            return;
        }

        final Join join;
        switch (logicalJoin.getAlgorithm()) {
            case BROADCAST_JOIN:
                join = BroadcastJoinFactory
                        .create(logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(),
                                logicalJoin.getJoinType());
                break;
            case HASH_JOIN:
                join = HashJoinFactory
                        .create(logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(),
                                logicalJoin.getJoinType());
                break;
            default:
                // The {} placeholder in the message receives the algorithm value. Reaching this
                // branch aborts planning instead of leaving the join unconverted.
                throw new PlannerException("The join algorithm [{}] is not supported", logicalJoin.getAlgorithm());
        }

        call.transformTo(join);
    }
}
