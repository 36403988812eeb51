/*
 * A join in EsConvention with a fixed tiny self cost, so the planner favours it over the
 * infinite-cost AlgoJoin whatever the input sizes. It holds no state of its own, and copy rebuilds
 * it from the new inputs and condition.
 */
package io.siren.federate.core.planner.join;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

public class HashJoin extends AbstractEsJoin {
    protected HashJoin(
        RelOptCluster cluster,
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        super(cluster, left, right, condition, joinType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // The cost ignores the metadata query and the inputs entirely.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public Join copy(
        RelTraitSet traitSet,
        RexNode conditionExpr,
        RelNode left,
        RelNode right,
        JoinRelType joinType,
        boolean semiJoinDone
    ) {
        // The trait set is only asserted; the new join takes EsConvention from the base
        // constructor.
        assert traitSet.containsIfApplicable(EsConvention.CONVENTION);
        return new HashJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    public static HashJoin create(
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();
        return new HashJoin(cluster, left, right, condition, joinType);
    }
}
