/*
 * A physical join that runs as a HashJoinTask on the given target nodes. Its cost comes only from
 * the left input's cardinality on its join key. The base DistributedJoin holds the inputs,
 * condition and targets. This class supplies the copy and the cost model.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.task.join.HashJoinTask;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class LookupJoin extends DistributedJoin {

    public LookupJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition,
                      JoinRelType joinType, String[] targetNodes) {
        super(cluster, traitSet, left, right, condition, joinType, HashJoinTask.class, targetNodes);
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // The copy keeps this join's target nodes and row type, so it has the same output columns
        // even when Calcite hands it new inputs.
        LookupJoin join = new LookupJoin(getCluster(), traitSet, left, right, conditionExpr, joinType, targetNodes);
        join.setRowType(rowType);
        return join;
    }

    @Override
    public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata statisticsMetadata) {
        // Network cost is the row estimate and IO cost is zero: a left cardinality of 20000 costs
        // 20000, however large the right side is.
        double networkCost = estimateRowCount(statisticsMetadata);
        double ioCost = 0;
        return ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double estimateRowCount(StatisticsMetadata statisticsMetadata) {
        // The right input plays no part in the estimate.
        Double leftRowCount = statisticsMetadata.getCardinality(getLeftInput(), getLeftJoinKey());
        return leftRowCount;
    }

}
