/*
 * Physical join node executed by LeftDrivenJoinOperator whose cost counts only the rows of the
 * left input, as network cost with zero IO.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.execution.join.LeftDrivenJoinOperator;
import io.siren.federate.core.planner.SearchCostFactory;
import io.siren.federate.core.planner.statistics.QueryStatistics;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class LeftDrivenJoin extends EquiJoinRel {

    public LeftDrivenJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
            RexNode condition, JoinRelType joinType, String[] targetNodes) {
        super(cluster, traitSet, left, right, condition, joinType, LeftDrivenJoinOperator.class, targetNodes);
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
        JoinRelType joinType, boolean semiJoinDone)
    {
        // Reuses this node's row type and target nodes, so a copy made by the planner describes
        // the same output even when its inputs or condition are swapped in.
        LeftDrivenJoin join = new LeftDrivenJoin(getCluster(), traitSet, left, right, conditionExpr, joinType, targetNodes);
        join.setRowType(this.rowType);
        return join;
    }

    @Override
    public RelOptCost computeCost(RelOptPlanner planner, QueryStatistics queryStatistics) {
        double networkCost = estimateTransferCost(queryStatistics); // Send every rows
        double ioCost = .0;
        return ((SearchCostFactory)planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double estimateTransferCost(QueryStatistics queryStatistics) {
        // The right input's cardinality is never read, so 5,000 left rows give a transfer cost of
        // 5,000 however large the right side is.
        Double leftRowCount = queryStatistics.getCardinality(getLeftNode(), getLeftKeyName());
        return leftRowCount;
    }

}
