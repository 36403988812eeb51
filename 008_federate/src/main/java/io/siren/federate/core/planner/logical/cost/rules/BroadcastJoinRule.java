package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.logical.rel.SearchJoin;
import io.siren.federate.core.planner.rule.BroadcastJoinValidator;

import org.apache.calcite.rel.RelNode;

/**
 * Binds a join to the broadcast algorithm when the broadcast validator accepts it.
 */
public class BroadcastJoinRule extends JoinRuleBase {

  @Override
  protected boolean canApply(RelNode input) {
    // The cast holds because tryApply calls this only after isUnbound has confirmed a SearchJoin.
    SearchJoin join = (SearchJoin) input;
    // validation errors are ignored, only the outcome matters
    return BroadcastJoinValidator.validateBroadcastJoin(join,
        errors -> {
        });
  }

  @Override
  protected RelNode rewrite(RelNode input) {
    SearchJoin join = (SearchJoin) input;
    // The copy gets the algorithm and the input join is left unchanged, still unbound.
    var newJoin = (SearchJoin) join.copy(join.getTraitSet(), join.getInputs());
    newJoin.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
    return newJoin;
  }
}
