/*
 * Distributed join relation whose execution is bound to HashJoinTask; all other join behaviour
 * comes from DistributedJoinRel.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.execution.join.HashJoinTask;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class ElasticsearchHashJoin extends DistributedJoinRel {

    public ElasticsearchHashJoin(RelOptCluster cluster, RelTraitSet traits, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, traits, left, right, condition, joinType, HashJoinTask.class);
    }

    @Override
    public Join copy(RelTraitSet relTraitSet, RexNode condition, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        ElasticsearchHashJoin join = new ElasticsearchHashJoin(getCluster(), relTraitSet, left, right, condition, joinType);
        // The copy reuses this join's row type instead of deriving one from the new inputs and
        // condition; semiJoinDone is not used.
        join.setRowType(this.rowType);
        return join;
    }

}
