/*
 * Equality join whose task is NestedLoopJoinTask. copy makes a new join with the given inputs,
 * condition and type, and keeps the current row type.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.join.NestedLoopJoinTask;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Equi-join of the data outputs of its left and right inputs, run as a {@link NestedLoopJoinTask}.
 */
public class EquiJoin extends AbstractEquiJoin {
    public EquiJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, traitSet, left, right, condition, joinType, NestedLoopJoinTask.class);
    }

    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right,
                        JoinRelType joinType, boolean semiJoinDone) {
        EquiJoin join = new EquiJoin(getCluster(), traitSet, left, right, conditionExpr, joinType);
        // Keeping the row type keeps the column names, so the copy's output identifier still
        // matches the original's when its inputs are the same.
        join.setRowType(this.rowType);
        return join;
    }
}
