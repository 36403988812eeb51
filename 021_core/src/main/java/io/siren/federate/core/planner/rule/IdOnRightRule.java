/*
 * Rejects an Elasticsearch join that JoinUtils.isMultiConditionJoin accepts when the join's right
 * input exposes an _id field.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Rule that rejects a multi-conditional join with the _id field on its right side.
 */
public class IdOnRightRule extends RelOptRule {

    public static final String ID_ON_RIGHT_MESSAGE = "Multi conditional join is not supported with _id on the right side";

    public static final IdOnRightRule INSTANCE = new IdOnRightRule();

    private IdOnRightRule() {
        // The operand predicate restricts matching to joins accepted by
        // JoinUtils.isMultiConditionJoin, so onMatch never sees any other join.
        super(operandJ(AbstractEsJoin.class, null, JoinUtils::isMultiConditionJoin,
                        any()),
                IdOnRightRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

        AbstractEsJoin join = call.rel(0);

        // Only the right input's field names are inspected; an _id field on the left side is not
        // checked here.
        boolean has_idOnTheRight = join.getRight().getRowType().getFieldNames()
                .stream().anyMatch(fieldName -> "_id".equals(fieldName));

        if (has_idOnTheRight) {
            throw new IllegalArgumentException(ID_ON_RIGHT_MESSAGE);
        }
    }

}
