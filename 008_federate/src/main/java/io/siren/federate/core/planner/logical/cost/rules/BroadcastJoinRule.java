package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

/**
 * Binds a join to the broadcast algorithm when the broadcast validator accepts it.
 */
public class BroadcastJoinRule extends JoinRuleBase {

  @Override
  protected boolean canApply(RelNode input) {
    // The cast holds because tryApply calls this only after isUnbound has confirmed a LogicalJoin.
    LogicalJoin join = (LogicalJoin) input;
    // validation errors are ignored, only the outcome matters
    return io.siren.federate.core.planner.rule.BroadcastJoinRule.validateBroadcastJoin(join,
        errors -> {
        });
  }

  @Override
  protected RelNode rewrite(RelNode input) {
    LogicalJoin join = (LogicalJoin) input;
    // The copy gets the algorithm and the input join is left unchanged, still unbound.
    var newJoin = (LogicalJoin) join.copy(join.getTraitSet(), join.getInputs());
    newJoin.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
    return newJoin;
  }
}
