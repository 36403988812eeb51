package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

/**
 * Holds the plan node of a stage.
 * <p>
 * Used by {@link StageTreeBuilder} to produce a stage tree from a logical plan.
 */
public class PlanNodeHolder {
  // expected to be a LogicalExchange
  private final RelNode relNode;

  public PlanNodeHolder(RelNode relNode) {
    this.relNode = relNode;
  }

  public RelNode getRelNode() {
    return relNode;
  }

  /**
   * Throws ClassCastException unless the held node is a LogicalExchange.
   */
  public LogicalExchange getPlanNode() {
    return (LogicalExchange) relNode;
  }

  /**
   * Valid only for join stage holders, whose exchange has a single join input.
   */
  public LogicalJoin getJoinNode() {
    return (LogicalJoin) getPlanNode().getInput();
  }

  @Override
  public String toString() {
    return relNode.toString();
  }
}
