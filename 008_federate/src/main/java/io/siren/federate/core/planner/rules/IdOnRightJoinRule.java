package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 *  This rule checks if a multi condition join has _id on the right field.
 *  If a multi condition join has an "_id" on the right we return a validation error
 *
 */
public class IdOnRightJoinRule extends RelOptRule {

    public static final String ID_ON_RIGHT_MESSAGE= "Multi conditional join is not supported with _id on the right side";
    public static final IdOnRightJoinRule INSTANCE  = new IdOnRightJoinRule();

    private IdOnRightJoinRule() {
        // Fires only for non-equi joins.
        super(operandJ(BaseJoin.class,
                        null, RelValidationUtils::isNonEquiJoin, any()),
                IdOnRightJoinRule.class.getSimpleName());
    }


    @Override
    public void onMatch(final RelOptRuleCall call) {
        var join = (BaseJoin) call.rel(0);
        // Looks at every field of the right input's row type, not only the condition fields,
        // matching "_id" exactly.
        boolean has_idOnTheRight =  join.getRight().getRowType().getFieldNames()
                .stream()
                .anyMatch(fieldName -> "_id".equals(fieldName));
        if (has_idOnTheRight) {
            throw new IllegalArgumentException(ID_ON_RIGHT_MESSAGE);
        }
    }
}
