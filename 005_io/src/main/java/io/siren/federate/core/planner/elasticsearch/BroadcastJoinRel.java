/*
 * Defines a distributed join plan node that runs with HashJoinTask2 as its task class and is
 * priced on network cost alone. copy rebuilds the node with the same target nodes and row type.
 * estimateCost turns the left side's row count into a network cost with zero IO.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.hashjoin.HashJoinTask2;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Represents a binary join between Elasticsearch source relations, executed
 * by a {@link HashJoinTask2}.
 */
public class BroadcastJoinRel extends DistributedJoin {

    public BroadcastJoinRel(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
                            RexNode condition, JoinRelType joinType, String[] targetNodes) {
        super(cluster, traitSet, left, right, condition, joinType, HashJoinTask2.class, targetNodes);
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left,
                     RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // The copy reuses this join's target nodes and forces the current row type, so a new
        // condition or new inputs do not change the declared output columns.
        BroadcastJoinRel join = new BroadcastJoinRel(getCluster(), traitSet, left, right, conditionExpr,
                joinType, this.targetNodes);
        join.setRowType(this.rowType);
        return join;
    }

    @Override
    public RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery smq) {
        double networkCost = getNetworkCost(smq);
        double ioCost = 0d;
        return ((CostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double getNetworkCost(StatisticsQuery smq) {
        // Only the left input's row count on its join key is charged. For example, 1,000 left rows
        // give a network cost of 1,000 whatever the right side holds, while the nested loop and
        // shuffle variants multiply both sides.
        Double leftRowCount = smq.getRowCount(getLeftRel(), getLeftJoinKey());
        return leftRowCount;
    }
}
