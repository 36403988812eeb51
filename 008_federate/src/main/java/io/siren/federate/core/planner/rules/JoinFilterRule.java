package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Checks that the fields of both sides of a join whose algorithm is still to be selected are
 * aggregatable.
 */
public class JoinFilterRule extends RelOptRule {

    public static final JoinFilterRule INSTANCE = new JoinFilterRule();

    private JoinFilterRule() {
        super(operand(AlgoJoin.class, none()), JoinFilterRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final AlgoJoin join = call.rel(0);
        RelValidationUtils.validateBothAggregatable(join.getLeft(), join.getRight());
    }
}
