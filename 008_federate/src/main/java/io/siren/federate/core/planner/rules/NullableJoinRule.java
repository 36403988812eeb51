package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.FieldType2.BooleanType;
import io.siren.federate.core.planner.join2.NestedLoopJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Validates a nested loop join the same way as a broadcast join: type errors first, aggregatable
 * errors only when there are none.
 */
public class NullableJoinRule extends RelOptRule {

    public static final NullableJoinRule INSTANCE = new NullableJoinRule();

    private NullableJoinRule() {
        super(operand(NestedLoopJoin.class, none()), NullableJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final NestedLoopJoin join = call.rel(0);
        validateSides(join);
    }

    /**
     * Throws with every error found, joined by commas.
     */
    static void validateSides(Join join) {
        Set<String> errors = RelValidationUtils.validateSupportedType(join.getLeft(), BooleanType.class, null);
        errors = RelValidationUtils.validateSupportedType(join.getRight(), BooleanType.class, errors);

        if (errors == null) {
            errors = RelValidationUtils.validateAggregatable(join.getLeft(), null);
            errors = RelValidationUtils.validateAggregatable(join.getRight(), errors);
        }

        if (errors != null) {
            throw new IllegalArgumentException(String.join(", ", errors));
        }
    }
}
