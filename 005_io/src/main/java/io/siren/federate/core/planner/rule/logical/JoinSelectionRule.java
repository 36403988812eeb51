/*
 * Cost-based rule that turns each AlgorithmJoin into one of three concrete joins. It starts with
 * CardinalityJoin and switches to BroadcastJoin when that estimate is strictly lower. It then
 * switches to IndexJoin when the left side is searchable, has no runtime fields and the index join
 * is cheaper than the best so far. The chosen class is built with the original inputs, condition
 * and join type.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.AlgorithmJoin;
import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.CardinalityJoin;
import io.siren.federate.core.planner.rel.FieldValidator;
import io.siren.federate.core.planner.rel.IndexJoin;
import io.siren.federate.core.planner.rel.JoinConvention;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public final class JoinSelectionRule extends RelOptRule {

  /**
   * One statistics query instance is held by the singleton and shared by every cost estimate this
   * rule makes.
   */
  private final StatisticsQuery statistics = new StatisticsQuery();

  public static final JoinSelectionRule INSTANCE = new JoinSelectionRule();

  public static final double SCALE_FACTOR = 1.0D;
  public static final double MAX_BROADCAST_ROWS = 500.0D;

  private JoinSelectionRule() {
    super(
        operand(
            AlgorithmJoin.class,
            none()
        ),
        JoinSelectionRule.class.getSimpleName()
    );
  }

  @Override
  public Convention getOutConvention() {
    // Tells the planner that the joins this rule produces use the join convention.
    return JoinConvention.convention;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    AlgorithmJoin logicalJoin = call.rel(0);

    Class<? extends Join> join = CardinalityJoin.class;

    RelOptCost cost = CardinalityJoin.cardinalityCost(statistics, logicalJoin);
    RelOptCost broadcastJoinCost = BroadcastJoin.broadcastCost(statistics, logicalJoin);
    // isLt is strict, so on equal costs the cardinality join is kept.
    if (broadcastJoinCost.isLt(cost)) {
      join = BroadcastJoin.class;
      cost = broadcastJoinCost;
    }

    if (FieldValidator.isSearchable(logicalJoin.getLeft())) {
      // Validate the left side
      if (FieldValidator.collectRuntimeFields(logicalJoin.getLeft(), (Set<String>) null) == null) {
        RelOptCost indexJoinCost = IndexJoin.indexJoinCost(statistics, logicalJoin);

        // The cost is not updated here because the index join is the last candidate; for example,
        // with cardinality 10, broadcast 8 and index 9, broadcast wins, while an index cost of 7
        // would pick IndexJoin.
        if (indexJoinCost.isLt(cost)) {
          join = IndexJoin.class;
        }
      }
    }

    if (join == CardinalityJoin.class) {
      call.transformTo(CardinalityJoin.create(
          logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType()
      ));
    } else if (join == BroadcastJoin.class) {
      call.transformTo(BroadcastJoin.create(
          logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType()
      ));
    } else {
      call.transformTo(IndexJoin.create(
          logicalJoin.getLeft(), logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType()
      ));
    }
  }

}
