/*
 * Minimal join node in the Siren convention with no extra state: it keeps only its inputs,
 * condition and join type, and reports a fixed tiny self cost whatever the input sizes.
 */
package io.siren.federate.core.planner.join2;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

public class SimpleJoin extends BaseJoin {

    protected SimpleJoin(final RelOptCluster cluster,
                         final RelNode left,
                         final RelNode right,
                         final RexNode condition,
                         final JoinRelType joinType
    ) {

        super(cluster, left, right, condition, joinType);
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner,
                                      final RelMetadataQuery mq) {
        // This tiny cost does not depend on statistics, unlike AlgoJoin's infinite cost, so the
        // planner can pick this node without any cardinality lookups.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public Join copy(final RelTraitSet traitSet,
                     final RexNode conditionExpr,
                     final RelNode left,
                     final RelNode right,
                     final JoinRelType joinType,
                     final boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);
        // Returns a fresh node with the new inputs and condition; the trait set only feeds the
        // assertion.
        return new SimpleJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    public static SimpleJoin create(final RelNode left,
                                final RelNode right,
                                final RexNode condition,
                                final JoinRelType joinType
    ) {
        // Both inputs are expected to share the left input's cluster.
        final RelOptCluster cluster = left.getCluster();

        return new SimpleJoin(cluster, left, right, condition, joinType);
    }
}
