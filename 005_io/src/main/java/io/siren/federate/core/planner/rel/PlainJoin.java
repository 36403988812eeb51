/*
 * Join node in the SIREN convention that reports a tiny self cost whatever its inputs, so it is
 * priced below AlgorithmJoin, whose cost is infinite. copy and create rebuild it from inputs,
 * condition and join type alone, with no extra state.
 */
package io.siren.federate.core.planner.rel;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

public class PlainJoin extends BaseJoin {

  protected PlainJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    super(cluster, left, right, condition, joinType);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // The cardinality-based cost functions in BroadcastJoin and CardinalityJoin are not used here.
    return planner.getCostFactory().makeTinyCost();
  }

  @Override
  public Join copy(
      RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
      JoinRelType joinType,
      boolean semiJoinDone) {
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    // semiJoinDone and the passed traits are dropped; BaseJoin sets the SIREN traits.
    return new PlainJoin(getCluster(), left, right, conditionExpr, joinType);
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  /**
   * Creates a new Plain Join
   *
   * @param left      Left input to the join
   * @param right     Right input of the join
   * @return A new instance of the node
   */
  public static PlainJoin create(
      RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    // The cluster comes from the left input; the right input's cluster is not checked.
    final RelOptCluster cluster = left.getCluster();
    return new PlainJoin(cluster, left, right, condition, joinType);
  }
}
