/*
 * Logical join node in the Siren convention that records the chosen join algorithm in a mutable
 * algoType, which copy carries over to each new node. Its infinite self cost keeps any plan that
 * still contains it from ever being the cheapest one.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

public class AlgoJoin extends BaseJoin {
    /**
     * Null until setAlgoType is called; create does not set it.
     */
    private JoinQueryBuilder.AlgoType algoType;

    protected AlgoJoin(final RelOptCluster cluster,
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
        return planner.getCostFactory().makeInfiniteCost();
    }

    @Override
    public Join copy(final RelTraitSet traitSet,
                     final RexNode conditionExpr,
                     final RelNode left,
                     final RelNode right,
                     final JoinRelType joinType,
                     final boolean semiJoinDone) {
        // The trait check runs only when assertions are enabled, and semiJoinDone is ignored.
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);

        final AlgoJoin join = new AlgoJoin(getCluster(), left, right, conditionExpr, joinType);

        // The planner makes a copy whenever it rewrites the inputs or the condition, so without
        // this the copy would lose the chosen algorithm and have a null algoType.
        join.setAlgoType(algoType);

        return join;
    }

    public static AlgoJoin create(final RelNode left,
                                final RelNode right,
                                final RexNode condition,
                                final JoinRelType joinType
    ) {
        // The new node joins the cluster of the left input, and the right input is expected to
        // share it.
        final RelOptCluster cluster = left.getCluster();

        return new AlgoJoin(cluster, left, right, condition, joinType);
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public void setAlgoType(final JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
    }

    @Override
    public RelWriter explainTerms(final RelWriter pw) {
        // Adding algoType to the explained terms makes it show in plan output, so joins that
        // differ only in algorithm can be told apart.
        return super.explainTerms(pw)
                .item("algoType", algoType);
    }
}
