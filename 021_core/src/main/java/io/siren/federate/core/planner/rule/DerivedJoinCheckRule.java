/*
 * Validates both inputs of a nested loop join and rejects the plan with an
 * IllegalArgumentException listing every error found. It first collects type errors against the
 * boolean planner type on each side. Field errors on both sides are checked only when no type
 * error was found. The error set is threaded through the JoinUtils calls, with null meaning no
 * errors yet.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.join.NestedLoopJoin;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class DerivedJoinCheckRule extends RelOptRule {

  public static final DerivedJoinCheckRule INSTANCE = new DerivedJoinCheckRule();

  private DerivedJoinCheckRule() {
    super(operand(NestedLoopJoin.class, RelOptRule.none()), DerivedJoinCheckRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    NestedLoopJoin logicalJoin = call.rel(0);

    // Passing null starts with no error set; the result, a set or null, is handed on to the
    // right-side call so both sides add to one collection.
    Set<String> errors = JoinUtils.collectTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
    errors = JoinUtils.collectTypeErrors(logicalJoin.getRight(), PlannerTypes.BooleanType.class, errors);

    // If the type check found no errors, check the fields of both sides
    if (errors == null) {
      errors = JoinUtils.collectFieldErrors(logicalJoin.getLeft(), null);
      errors = JoinUtils.collectFieldErrors(logicalJoin.getRight(), errors);
    }

    if (errors != null) {
      throw new IllegalArgumentException(String.join(", ", errors));
    }
  }
}
