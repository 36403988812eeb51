package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.logical.rel.SearchJoin;
import io.siren.federate.core.planner.logical.rel.validation.HashJoinValidator;

import org.apache.calcite.rel.RelNode;

/**
 * Binds a join to the hash algorithm when the hash join validator accepts it.
 */
public class HashJoinRule extends JoinRuleBase {

  @Override
  protected boolean canApply(RelNode input) {
    SearchJoin join = (SearchJoin) input;
    // Validation errors are discarded, and only the boolean outcome decides.
    return HashJoinValidator.validateHashJoin(join,
        errors -> {
        });
  }

  @Override
  protected RelNode rewrite(RelNode input) {
    SearchJoin join = (SearchJoin) input;
    // The algorithm is set on a copy, so the input join stays unbound for the other rules.
    var newJoin = (SearchJoin) join.copy(join.getTraitSet(), join.getInputs());
    newJoin.setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN);
    return newJoin;
  }
}
