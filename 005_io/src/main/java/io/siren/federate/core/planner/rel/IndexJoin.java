package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.ElasticsearchStats;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits BroadcastJoin's static maxCost, so setMaxCost changes the limit for index joins as
 * well.
 */
public class IndexJoin extends BroadcastJoin {

  /**
   * BroadcastJoin's logger is private, so this class needs its own.
   */
  private static final Logger logger2 = LoggerFactory.getLogger(IndexJoin.class);

  protected IndexJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    super(cluster, left, right, condition, joinType);
  }

  public static RelOptCost indexJoinCost(StatisticsQuery smq, BaseJoin join) {
    RelOptPlanner planner = join.getCluster().getPlanner();
    ElasticsearchStats esStats = planner.getContext().unwrap(ElasticsearchStats.class);
    /*
     Receive cost:
     The right side of the join has to be broadcasted to every node in the cluster therefore it
     depends on the number of nodes on the cluster
    */
    double rightCardinality = join.getRightRowCount(smq);
    int numberOfDataNodes = esStats.getNumberOfDataNodes();
    double receiveCost = numberOfDataNodes * rightCardinality;
    // Left cardinality plays no part here. Example: right 1,000 on 3 nodes gives a receive cost of
    // 3,000 and an IO cost of 501,000.
    double ioCost = 1 * 500 * rightCardinality + 1 * rightCardinality;

    CostFactory costFactory = (CostFactory) planner.getCostFactory();
    Cost cost = costFactory.makeCost(receiveCost, ioCost);

    if (cost.getNetworkCost() >= maxCost) {
      logger2.debug("{}: max cost for the index join got reached", join);
      return planner.getCostFactory().makeHugeCost();
    } else {
      if (logger2.isDebugEnabled()) {
        logger2.debug("{}: cost = {}, rightCardinality = {}, numberOfDataNodes = {}", join,
            cost,
            rightCardinality, numberOfDataNodes);
      }
      return cost;
    }
  }

  @Override
  public Join copy(
      RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
      JoinRelType joinType,
      boolean semiJoinDone) {
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    // Returns an IndexJoin so that copying keeps the subclass and its cost function.
    return new IndexJoin(getCluster(), left, right, conditionExpr, joinType);
  }

  /**
   * Creates a new Index Join
   *
   * @param left  Left input to the join
   * @param right Right input of the join
   * @return A new instance of the node
   */
  public static IndexJoin create(
      RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    final RelOptCluster cluster = left.getCluster();
    return new IndexJoin(cluster, left, right, condition, joinType);
  }
}
