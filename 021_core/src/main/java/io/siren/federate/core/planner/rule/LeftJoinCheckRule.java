/*
 * Validates an index join and throws an IllegalArgumentException listing every error found. The
 * left input is checked first, for alternate type errors against the boolean planner type and then
 * for projection errors. Only when both pass are join errors on the left and field errors on the
 * right collected. A null error set means no error so far.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class LeftJoinCheckRule extends RelOptRule {

  public static final LeftJoinCheckRule INSTANCE = new LeftJoinCheckRule();

  private LeftJoinCheckRule() {
    super(operand(IndexJoin.class, RelOptRule.none()), LeftJoinCheckRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    IndexJoin logicalJoin = call.rel(0);

    Set<String> errors = JoinUtils.collectAlternateTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
    // Projection errors on the left are added to any type errors already found there.
    errors = JoinUtils.collectProjectionErrors(logicalJoin.getLeft(), errors);

    // If the checks of the left side found no errors, check the join and the right side fields
    if (errors == null) {
      errors = JoinUtils.collectJoinErrors(logicalJoin.getLeft(), (Set<String>)null);
      errors = JoinUtils.collectFieldErrors(logicalJoin.getRight(), errors);
    }

    if (errors != null) {
      throw new IllegalArgumentException(String.join(", ", errors));
    }
  }
}
