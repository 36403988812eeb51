package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.FieldType2.BooleanType;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Validates an index join. The left side must hold no boolean runtime field and only indexed
 * fields; only then are its runtime fields and the aggregatable fields of the right side checked.
 */
public class JoinPathRule extends RelOptRule {

    public static final JoinPathRule INSTANCE = new JoinPathRule();

    private JoinPathRule() {
        super(operand(IndexJoin.class, none()), JoinPathRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final IndexJoin join = call.rel(0);

        Set<String> errors = RelValidationUtils.validateRuntimeOfType(join.getLeft(), BooleanType.class, null);
        errors = RelValidationUtils.validateIndexed(join.getLeft(), errors);

        if (errors == null) {
            errors = RelValidationUtils.validateNotRuntime(join.getLeft(), null);
            errors = RelValidationUtils.validateAggregatable(join.getRight(), errors);
        }

        if (errors != null) {
            throw new IllegalArgumentException(String.join(", ", errors));
        }
    }
}
