/*
 * Join node in the SIREN convention that carries a JoinQueryBuilder.AlgoType alongside the usual
 * inputs and condition. Its self cost is always infinite, so a cost-based planner rates it above
 * any finite alternative. The algorithm type is not a constructor argument: it is set afterwards
 * through setAlgoType, carried over by copy, and shown in the plan text by explainTerms.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

public class AlgorithmJoin extends BaseJoin {

  /**
   * Null until setAlgoType is called; create and the constructor never set it.
   */
  private JoinQueryBuilder.AlgoType algoType;

  protected AlgorithmJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    super(cluster, left, right, condition, joinType);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Infinite cost regardless of input sizes or statistics.
    return planner.getCostFactory().makeInfiniteCost();
  }

  @Override
  public Join copy(
      RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
      JoinRelType joinType,
      boolean semiJoinDone) {
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    AlgorithmJoin algoJoin = new AlgorithmJoin(getCluster(), left, right, conditionExpr, joinType);
    // Without this step a planner copy would lose the chosen algorithm, because the constructor
    // leaves it null.
    algoJoin.setAlgoType(this.algoType);
    return algoJoin;
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  public static AlgorithmJoin create(
      RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    final RelOptCluster cluster = left.getCluster();
    return new AlgorithmJoin(cluster, left, right, condition, joinType);
  }

  public JoinQueryBuilder.AlgoType getAlgoType() {
    return algoType;
  }

  public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
    this.algoType = algoType;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // Adds the algorithm type, which may be null, after the standard join terms.
    return super.explainTerms(pw)
            .item("algoType", algoType);
  }
}
