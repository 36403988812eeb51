/*
 * Planner rule that fires on each BroadcastJoin and rejects it when either side exposes fields the
 * join cannot use. It first gathers runtime fields of the unsupported planner type from both
 * sides. Only if none turn up does it check both sides for fields that cannot be aggregated.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.FieldValidator;
import io.siren.federate.core.planner.schema.PlannerType;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class BroadcastJoinValidationRule extends RelOptRule {

  public static final BroadcastJoinValidationRule INSTANCE = new BroadcastJoinValidationRule();

  private BroadcastJoinValidationRule() {
    super(
        operand(
            BroadcastJoin.class,
            none()
        ),
        BroadcastJoinValidationRule.class.getSimpleName()
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    BroadcastJoin logicalJoin = call.rel(0);
    Set<String> errors = FieldValidator.collectRuntimeFieldsOfType(logicalJoin.getLeft(),
        PlannerType.UnsupportedRel.class, (Set<String>)null);
    errors = FieldValidator.collectRuntimeFieldsOfType(logicalJoin.getRight(),
        PlannerType.UnsupportedRel.class, errors);
    // Null means no error so far; each collector takes and returns a possibly null set, so names
    // from the left and right sides accumulate in one set.
    if (errors == null) {
      errors = FieldValidator.collectUnaggregatable(logicalJoin.getLeft(), (Set<String>)null);
      errors = FieldValidator.collectUnaggregatable(logicalJoin.getRight(), errors);
    }
    if (errors != null) {
      throw new IllegalArgumentException(String.join(", ", errors));
    }
  }
}
