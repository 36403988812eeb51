/*
 * Planner rule that fires on each CardinalityJoin and stops planning with an
 * IllegalArgumentException when its inputs hold unusable fields. The first pass looks for runtime
 * fields of the unsupported planner type on both sides. The second pass runs only if the first
 * found nothing, and it looks for unaggregatable fields on both sides.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.CardinalityJoin;
import io.siren.federate.core.planner.rel.FieldValidator;
import io.siren.federate.core.planner.schema.PlannerType;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class HashJoinValidationRule extends RelOptRule {
    public static final HashJoinValidationRule INSTANCE = new HashJoinValidationRule();

    private HashJoinValidationRule() {
        super(
                operand(
                        CardinalityJoin.class,
                        none()
                ),
                HashJoinValidationRule.class.getSimpleName()
        );
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        CardinalityJoin logicalJoin = call.rel(0);
        Set<String> errors = FieldValidator.collectRuntimeFieldsOfType(logicalJoin.getLeft(),
                PlannerType.UnsupportedRel.class, (Set<String>)null);
        errors = FieldValidator.collectRuntimeFieldsOfType(logicalJoin.getRight(),
                PlannerType.UnsupportedRel.class, errors);
        if (errors == null) {
            errors = FieldValidator.collectUnaggregatable(logicalJoin.getLeft(), (Set<String>)null);
            errors = FieldValidator.collectUnaggregatable(logicalJoin.getRight(), errors);
        }
        // A non-null set lists every offending field name from one pass, joined with commas, for
        // example a, b.
        if (errors != null) {
            throw new IllegalArgumentException(String.join(", ", errors));
        }
    }
}
