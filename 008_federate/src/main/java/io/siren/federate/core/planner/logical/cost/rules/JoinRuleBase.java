package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

public abstract class JoinRuleBase extends AbstractJoinRule {

  /**
   * Only a LogicalJoin with no algorithm yet counts as unbound, so a bound join is never rebound.
   */
  @Override
  protected boolean isUnbound(RelNode input) {
    if (input instanceof LogicalJoin join) {
      return join.getAlgoType() == null;
    }
    return false;
  }
}
