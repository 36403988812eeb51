package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Checks that the range conditions of a join (within, contains, intersect) are used on fields of
 * the right kind. The plan is never changed.
 */
public class JoinReorderRule extends RelOptRule {

    public static final JoinReorderRule INSTANCE = new JoinReorderRule();

    private JoinReorderRule() {
        super(operand(BaseJoin.class, none()), JoinReorderRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final BaseJoin join = call.rel(0);
        RelValidationUtils.validateJoinCondition(join);
    }
}
