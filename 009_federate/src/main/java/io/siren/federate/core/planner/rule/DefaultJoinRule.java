package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.AlgoJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * A rule that converts a logical join without a chosen algorithm into a broadcast join.
 */
public class DefaultJoinRule extends RelOptRule {

    public static final DefaultJoinRule INSTANCE = new DefaultJoinRule();

    DefaultJoinRule() {
        // Matches the same node as JoinAlgorithmRule, but acts only when no algorithm is set. The
        // two rules therefore never both transform one join.
        super(RelOptRule.operand(AlgoJoin.class, RelOptRule.none()),
                DefaultJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        AlgoJoin logicalJoin = relOptRuleCall.rel(0);

        // With an algorithm set, this rule does nothing and JoinAlgorithmRule handles the join.
        if (logicalJoin.getAlgoType() == null){
            // no join algorithm was chosen, so we fall back to a broadcast join
            final Join join =  BroadcastJoin.create(
                    logicalJoin.getLeft(),
                    logicalJoin.getRight(), logicalJoin.getCondition(),
                    logicalJoin.getJoinType()
            );

            relOptRuleCall.transformTo(join);
        }

    }

}
