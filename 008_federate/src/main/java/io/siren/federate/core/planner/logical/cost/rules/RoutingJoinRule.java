/*
 * Binds an unbound LogicalJoin to the routing join algorithm when routing join validation
 * succeeds, ignoring reported errors and setting the algorithm on a copy built from the same
 * traits and inputs.
 */
package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

public class RoutingJoinRule extends JoinRuleBase {

  @Override
  protected boolean canApply(RelNode input) {
    LogicalJoin join = (LogicalJoin) input;
    return io.siren.federate.core.planner.rule.RoutingJoinRule.validate(join,
        errors -> {
        });
  }

  @Override
  protected RelNode rewrite(RelNode input) {
    LogicalJoin join = (LogicalJoin) input;
    var newJoin = (LogicalJoin) join.copy(join.getTraitSet(), join.getInputs());
    newJoin.setAlgoType(JoinQueryBuilder.AlgoType.ROUTING_JOIN);
    return newJoin;
  }
}
