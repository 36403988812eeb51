/*
 * Physical join node that hands CartesianJoinOperator and the target nodes to EquiJoinRel and
 * prices itself by the number of pairs the two inputs can form.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.execution.join.CartesianJoinOperator;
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

public class CartesianJoin extends EquiJoinRel {

    public CartesianJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
            RexNode condition, JoinRelType joinType, String[] targetNodes) {
        super(cluster, traitSet, left, right, condition, joinType, CartesianJoinOperator.class, targetNodes);
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
        JoinRelType joinType, boolean semiJoinDone)
    {
        // The copy gets this node's row type rather than one derived from the new inputs, so
        // rewrites during planning keep the same output columns; semiJoinDone plays no part in the
        // copy.
        CartesianJoin join = new CartesianJoin(getCluster(), traitSet, left, right, conditionExpr, joinType, targetNodes);
        join.setRowType(this.rowType);
        return join;
    }

    @Override
    public RelOptCost computeCost(RelOptPlanner planner, QueryStatistics queryStatistics) {
        double networkCost = estimateTransferCost(queryStatistics); // Send every rows
        // Only the network term carries weight; a Cartesian join is given no IO cost here.
        double ioCost = .0;
        return ((SearchCostFactory)planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double estimateTransferCost(QueryStatistics queryStatistics) {
        // The product of both cardinalities counts every left-right pair, e.g. 1,000 left rows and
        // 200 right rows give a transfer cost of 200,000.
        Double leftRowCount = queryStatistics.getCardinality(getLeftNode(), getLeftKeyName());
        Double rightRowCount = queryStatistics.getCardinality(getRightNode(), getRightKeyName());
        return leftRowCount * rightRowCount;
    }
}
