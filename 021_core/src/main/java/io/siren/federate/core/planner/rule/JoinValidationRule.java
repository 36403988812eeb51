/*
 * Runs JoinUtils.validateJoin on each AbstractEsJoin the planner matches and registers no new
 * node. Any failure surfaces as whatever that method throws during planning.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class JoinValidationRule extends RelOptRule {
    public static final JoinValidationRule INSTANCE = new JoinValidationRule();

    private JoinValidationRule() {
        super(
                operand(AbstractEsJoin.class,
                        none()
                ),
                JoinValidationRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AbstractEsJoin join = call.rel(0);
        JoinUtils.validateJoin(join);
    }
}
