/*
 * Turns a SirenJoin that has no algorithm chosen into a broadcast join over the same inputs,
 * condition and join type. A join that already names an algorithm is left alone.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.SirenJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class UnspecifiedJoinRule extends RelOptRule {

    public final static UnspecifiedJoinRule INSTANCE = new UnspecifiedJoinRule();

    UnspecifiedJoinRule() {
        super(operand(SirenJoin.class, none()), UnspecifiedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SirenJoin logicalJoin = call.rel(0);
        // Only joins without an explicit algorithm are converted here. A join that names an
        // algorithm produces no transformation from this rule.
        if (logicalJoin.getAlgorithm() == null) {
            final Join join = BroadcastJoinFactory
                    .create(logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(),
                            logicalJoin.getJoinType());

            call.transformTo(join);
        }
    }
}
