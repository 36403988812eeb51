package io.siren.federate.core.planner.rel;

import io.siren.federate.core.join.MergeJoin;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Join relation executed by {@link MergeJoin}.
 *
 */
public class SemiJoinRel extends AbstractEquiJoin {

  /**
   * Creates a new join
   *
   * @param cluster
   *          cluster
   * @param traitSet
   *          traits
   * @param left
   *          left relation
   * @param right
   *          right relation
   * @param condition
   *          join condition
   * @param joinType
   *          type of join
   */
  public SemiJoinRel(RelOptCluster cluster, RelTraitSet traitSet, RelNode left,
      RelNode right, RexNode condition, JoinRelType joinType) {
    // The task class passed here decides which executor runs this join; copies must keep it, so
    // copy() builds another SemiJoinRel.
    super(cluster, traitSet, left, right, condition, joinType, MergeJoin.class);
  }

  @Override
  public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left,
      RelNode right, JoinRelType joinType, boolean semiJoinDone) {
    // semiJoinDone is not kept; the copy has only the given traits, inputs, condition and join
    // type.
    SemiJoinRel join = new SemiJoinRel(getCluster(), traitSet, left, right,
        conditionExpr, joinType);
    // The row type is carried over as is rather than derived again from the new inputs.
    join.setRowType(rowType);
    return join;
  }

}
