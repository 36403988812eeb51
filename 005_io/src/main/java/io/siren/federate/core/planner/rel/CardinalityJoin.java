/*
 * Join node in the SIREN convention, plus a static cost function that can price any BaseJoin from
 * the cardinalities of its two join keys. The cardinalities come from StatisticsMetadataQuery
 * through the join's key field names, so the condition must have the equi-join shape BaseJoin
 * expects. computeSelfCost is not overridden here, so the node's own cost comes from Join.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.StatisticsMetadataQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardinalityJoin extends BaseJoin {

  private final static Logger logger = LoggerFactory.getLogger(CardinalityJoin.class);

  protected CardinalityJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    super(cluster, left, right, condition, joinType);
  }

  @Override
  public Join copy(
      RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
      JoinRelType joinType,
      boolean semiJoinDone) {
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    // Only the inputs, condition and join type are kept; semiJoinDone is ignored and the traits
    // come from BaseJoin.
    return new CardinalityJoin(getCluster(), left, right, conditionExpr, joinType);
  }

  /**
   * Example: left key cardinality 1,000 and right 200 give maxCardinality 1,200 and ioCost 1,200,
   * and both are handed to createCost.
   */
  public static RelOptCost cardinalityCost(StatisticsMetadataQuery smq, BaseJoin join) {
    RelOptPlanner planner = join.getCluster().getPlanner();
    double leftCardinality = smq.getCardinality(join.getLeft(), join.getLeftFieldName());
    double rightCardinality = smq.getCardinality(join.getRight(), join.getRightFieldName());
    double maxCardinality = leftCardinality + rightCardinality;
    // Each side is weighted 1, so ioCost always equals maxCardinality here.
    double ioCost = 1 * leftCardinality + 1 * rightCardinality;

    // The cast requires the planner's cost factory to be this project's CostFactory; any other
    // factory fails with a ClassCastException.
    RelOptCost cost = ((CostFactory) planner.getCostFactory()).createCost(maxCardinality, ioCost);
    // The guard avoids boxing the doubles for the log call when debug output is off.
    if (logger.isDebugEnabled()) {
      logger.debug("{}: cost = {}, cardinality = {} = {} + {}", join, cost, maxCardinality,
          leftCardinality, rightCardinality);
    }
    return cost;
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  /**
   * Creates a new Cardinality Join
   *
   * @param left  Left input to the join
   * @param right Right input of the join
   * @return A new instance of the node
   */
  public static CardinalityJoin create(
      RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    final RelOptCluster cluster = left.getCluster();
    return new CardinalityJoin(cluster, left, right, condition, joinType);
  }
}
