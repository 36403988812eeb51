/*
 * Rejects every hash join that JoinUtils.isMultiConditionJoin accepts; a match alone is enough to
 * fail planning.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Rule that rejects any multi-conditional hash join, as fields cannot be projected in it.
 */
public class MultiJoinProjectionRule extends RelOptRule {

  public static final String PROJECTION_MESSAGE = "Unable to project fields in a Multi-conditional index join";

  public static final MultiJoinProjectionRule INSTANCE = new MultiJoinProjectionRule();

  private MultiJoinProjectionRule() {
    // All filtering happens in the operand predicate, so onMatch needs no further checks.
    super(operandJ(HashJoin.class, null, JoinUtils::isMultiConditionJoin, any()
    ), MultiJoinProjectionRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
      // Thrown unconditionally, whatever fields the join projects.
      throw new IllegalArgumentException(PROJECTION_MESSAGE);
  }

}
