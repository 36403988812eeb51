package io.siren.federate.core.planner.rel;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.ElasticsearchStats;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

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

public class BroadcastJoin extends BaseJoin {

  /**
   * maxCost is static, so it is shared by every BroadcastJoin and IndexJoin. Tests that call
   * setMaxCost must call resetMaxCost afterwards.
   */
  protected static final int defaultMaxCost = 20000000;

  protected static int maxCost = defaultMaxCost;

  private static final Logger logger = LoggerFactory.getLogger(BroadcastJoin.class);

  protected BroadcastJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    super(cluster, left, right, condition, joinType);
  }

  @VisibleForTesting
  static void setMaxCost(int maxCost) {
    BroadcastJoin.maxCost = maxCost;
  }

  @VisibleForTesting
  static void resetMaxCost() {
    BroadcastJoin.maxCost = defaultMaxCost;
  }

  /**
   * Example: 3 data nodes, right cardinality 1,000 and left cardinality 5,000 give a receive cost
   * of 3,000 and an IO cost of 6,000.
   */
  public static RelOptCost broadcastCost(StatisticsQuery smq, BaseJoin join) {
    RelOptPlanner planner = join.getCluster().getPlanner();
    // The planner context must supply ElasticsearchStats, because the node count is read from it.
    ElasticsearchStats esStats = planner.getContext().unwrap(ElasticsearchStats.class);
    /*
     Receive cost:
     The right side of the join has to be broadcasted to every node in the cluster therefore it
     depends on the number of nodes on the cluster

     IO cost:
     The cost of the looking-up the right side cardinality and tag the left side cardinality
    */
    double rightCardinality = join.getRightRowCount(smq);
    double leftCardinality = join.getLeftRowCount(smq);
    int numberOfDataNodes = esStats.getNumberOfDataNodes();
    double receiveCost = numberOfDataNodes * rightCardinality;
    double ioCost = 1 * leftCardinality + 1 * rightCardinality;

    CostFactory costFactory = (CostFactory) planner.getCostFactory();
    Cost cost = costFactory.makeCost(receiveCost, ioCost);

    // At or above the limit the cost becomes huge, which makes the planner prefer another join.
    // The limit is inclusive.
    if (cost.getNetworkCost() >= maxCost) {
      logger.debug("{}: max cost for the broadcast join got reached", join);
      return planner.getCostFactory().makeHugeCost();
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("{}: cost = {}, rightCardinality = {}, numberOfDataNodes = {}", join,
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
    // The given trait set and semiJoinDone are ignored. The constructor always assigns the SIREN
    // convention.
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    return new BroadcastJoin(getCluster(), left, right, conditionExpr, joinType);
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  /**
   * Creates a new Broadcast Join
   *
   * @param left  Left input to the join
   * @param right Right input of the join
   * @return A new instance of the node
   */
  public static BroadcastJoin create(
      RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    final RelOptCluster cluster = left.getCluster();
    return new BroadcastJoin(cluster, left, right, condition, joinType);
  }
}
