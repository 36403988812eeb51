/*
 * Join operator that hands JoinRel the BroadcastCollector class and the target node names. copy
 * rebuilds a BroadcastJoin over the new inputs and condition, keeps this join's target nodes and
 * carries over the current row type.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.search.collector.BroadcastCollector;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class BroadcastJoin extends JoinRel {

    public BroadcastJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition, JoinRelType joinType, String[] targetNodes) {
        super(cluster, traitSet, left, right, condition, joinType,  BroadcastCollector.class, targetNodes);
    }

    @Override public Join copy(RelTraitSet traitSet, RexNode conditionExpr,
                               RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // The semiJoinDone flag is not used, and targetNodes always come from this instance rather
        // than from the arguments.
        BroadcastJoin join  = new BroadcastJoin(getCluster(), traitSet, left, right, conditionExpr, joinType, targetNodes);
        join.setRowType(rowType);
        return join;
    }

}
