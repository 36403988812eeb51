/*
 * A join in EsConvention that carries a JoinQueryBuilder.AlgoType and always reports an infinite
 * self cost, so the planner prefers any alternative with a finite cost. The algorithm survives
 * copies, appears in the plan's explain output, and IndexJoin.canUseIndexJoin inspects joins of
 * this type.
 */
package io.siren.federate.core.planner.join;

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

public class AlgoJoin extends AbstractEsJoin {
    /**
     * The algorithm is null until setAlgoType is called, because neither the constructor nor
     * create sets it.
     */
    private JoinQueryBuilder.AlgoType algoType;

    protected AlgoJoin(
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
        return planner.getCostFactory().makeInfiniteCost();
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
        // The trait set is only asserted; the new join still gets EsConvention from the base
        // constructor, and the algorithm is carried over explicitly because the constructor does
        // not take it.
        assert traitSet.containsIfApplicable(EsConvention.CONVENTION);
        AlgoJoin join = new AlgoJoin(getCluster(), left, right, conditionExpr, joinType);
        join.setAlgoType(algoType);
        return join;
    }

    public static AlgoJoin create(
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();
        return new AlgoJoin(cluster, left, right, condition, joinType);
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // Adding the algorithm to the explain terms makes two joins that differ only in algorithm
        // print differently.
        return super.explainTerms(pw).item("algoType", algoType);
    }
}
