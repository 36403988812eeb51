/*
 * Fails planning for every SimpleJoin whose condition is not a plain equi-join; the operand
 * predicate does all the selecting, so onMatch throws without further checks.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SimpleJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 *  Multi conditional join projects are not supported as it will returns a validation error
 *
 */
public class MultiConditionProjectRule extends RelOptRule {

    public static final String PROJECT_UNSUPPORTED_MESSAGE= "Unable to project fields in a Multi-conditional index join";
    public static final MultiConditionProjectRule INSTANCE  = new MultiConditionProjectRule();

    private MultiConditionProjectRule() {
        super(operandJ(SimpleJoin.class,
                        null, RelValidationUtils::isNonEquiJoin, any()),
                MultiConditionProjectRule.class.getSimpleName());
    }


    @Override
    public void onMatch(final RelOptRuleCall call) {
        // Reached only after RelValidationUtils.isNonEquiJoin has accepted the join, so every
        // non-equi SimpleJoin stops planning here.
        throw new IllegalArgumentException(PROJECT_UNSUPPORTED_MESSAGE);
    }
}
