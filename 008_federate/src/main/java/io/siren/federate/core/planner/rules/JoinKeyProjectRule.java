package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.BroadcastJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Validates a broadcast join (index joins included): no boolean field on either side, then only
 * aggregatable fields on both sides.
 */
public class JoinKeyProjectRule extends RelOptRule {

    public static final JoinKeyProjectRule INSTANCE = new JoinKeyProjectRule();

    private JoinKeyProjectRule() {
        super(operand(BroadcastJoin.class, none()), JoinKeyProjectRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final BroadcastJoin join = call.rel(0);
        NullableJoinRule.validateSides(join);
    }
}
