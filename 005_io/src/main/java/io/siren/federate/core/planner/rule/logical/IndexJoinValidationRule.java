/*
 * Planner rule that fires on each IndexJoin and rejects it when its sides hold fields the join
 * cannot use. The left side is first checked for fields of the unsupported planner type and for
 * runtime fields. Only if both checks are clean is the left side checked for unsearchable fields
 * and the right side for unaggregatable ones.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.FieldValidator;
import io.siren.federate.core.planner.rel.IndexJoin;
import io.siren.federate.core.planner.schema.PlannerType;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;

public class IndexJoinValidationRule extends RelOptRule {

  public static final IndexJoinValidationRule INSTANCE = new IndexJoinValidationRule();

  private IndexJoinValidationRule() {
    super(
        operand(
            IndexJoin.class,
            none()
        ),
        IndexJoinValidationRule.class.getSimpleName()
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    IndexJoin logicalJoin = call.rel(0);
    Set<String> errors = FieldValidator.collectUnsupportedTypeFields(logicalJoin.getLeft(),
        PlannerType.UnsupportedRel.class, (Set<String>)null);
    errors = FieldValidator.collectRuntimeFields(logicalJoin.getLeft(), errors);
    if (errors == null) {
      errors = FieldValidator.collectUnsearchable((RelNode) logicalJoin.getLeft(), (Set<String>)null);
      errors = FieldValidator.collectUnaggregatable(logicalJoin.getRight(), errors);
    }
    if (errors != null) {
      // Any collected names, joined by commas, become the message of the exception that stops
      // planning.
      throw new IllegalArgumentException(String.join(", ", errors));
    }
  }
}
