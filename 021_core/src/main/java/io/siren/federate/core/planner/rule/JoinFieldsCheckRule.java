/*
 * Delegates the validation of an algo join's two inputs to JoinUtils.checkJoinSides. The rule
 * never transforms the plan; any rejection must come from that call.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class JoinFieldsCheckRule extends RelOptRule {

  public static final JoinFieldsCheckRule INSTANCE = new JoinFieldsCheckRule();

  private JoinFieldsCheckRule() {
    super(operand(AlgoJoin.class, RelOptRule.none()), JoinFieldsCheckRule.class.getSimpleName());
  }


  @Override
  public void onMatch(RelOptRuleCall call) {
    AlgoJoin logicalJoin = call.rel(0);

    JoinUtils.checkJoinSides(logicalJoin.getLeft(), logicalJoin.getRight());

  }
}
