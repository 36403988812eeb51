/*
 * Validates both inputs of a broadcast join and throws an IllegalArgumentException whose message
 * joins all collected errors with commas. Type errors against the boolean planner type are
 * gathered from the left side and then the right side. Field errors on both sides are checked only
 * when no type error was found.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class LogicalJoinCheckRule extends RelOptRule {

  public static final LogicalJoinCheckRule INSTANCE = new LogicalJoinCheckRule();

  private LogicalJoinCheckRule() {
    super(operand(BroadcastJoin.class, RelOptRule.none()), LogicalJoinCheckRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    BroadcastJoin logicalJoin = call.rel(0);

    // A null set means no errors yet; each call receives the previous result so both sides add to
    // one set.
    Set<String> errors = JoinUtils.collectTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
    errors = JoinUtils.collectTypeErrors(logicalJoin.getRight(), PlannerTypes.BooleanType.class, errors);

    // If the type check found no errors, check the fields of both sides
    if (errors == null) {
      errors = JoinUtils.collectFieldErrors(logicalJoin.getLeft(), null);
      errors = JoinUtils.collectFieldErrors(logicalJoin.getRight(), errors);
    }

    if (errors != null) {
      // Example: errors a and b give the message 'a, b', in the set's iteration order.
      throw new IllegalArgumentException(String.join(", ", errors));
    }
  }
}
