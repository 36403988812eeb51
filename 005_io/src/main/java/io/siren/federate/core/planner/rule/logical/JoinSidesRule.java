/*
 * Planner rule that fires on each AlgorithmJoin only to run FieldValidator's aggregatable check on
 * the left side and then on the right side. It registers no new expression, so any effect comes
 * from those checks alone.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.AlgorithmJoin;
import io.siren.federate.core.planner.rel.FieldValidator;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class JoinSidesRule extends RelOptRule {

  public static final JoinSidesRule INSTANCE = new JoinSidesRule();

  private JoinSidesRule() {
    super(
        operand(
            AlgorithmJoin.class,
            none()
        ),
        JoinSidesRule.class.getSimpleName()
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AlgorithmJoin logicalJoin = call.rel(0);
    FieldValidator.requireAggregatable(logicalJoin.getLeft());
    FieldValidator.requireAggregatable(logicalJoin.getRight());
  }
}
