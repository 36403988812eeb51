/*
 * A join in EsConvention whose cost comes from the static computeCost, which works for any
 * AbstractEsJoin. That cost uses the sum of the left and right join field cardinalities as both
 * the row count and the IO cost. Unlike the broadcast cost, it has no cap and ignores the number
 * of data nodes.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.MetadataQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NestedLoopJoin extends AbstractEsJoin {
    private static final Logger LOG = LogManager.getLogger(NestedLoopJoin.class);

    protected NestedLoopJoin(
        RelOptCluster cluster,
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        super(cluster, left, right, condition, joinType);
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
        assert traitSet.containsIfApplicable(EsConvention.CONVENTION);
        return new NestedLoopJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    /**
     * Only the comparison at position 0 is used. Example: a left field cardinality of 200 and a
     * right of 300 give createCost(500, 500).
     */
    public static RelOptCost computeCost(MetadataQuery smq, AbstractEsJoin join) {
        RelOptPlanner planner = join.getCluster().getPlanner();
        double leftRowCount = smq.getFieldCardinality(join.getLeft(), join.getLeftFieldName(0));
        double rightRowCount = smq.getFieldCardinality(join.getRight(), join.getRightFieldName(0));
        double cardinality = leftRowCount + rightRowCount;
        double ioCost = 1.0d * leftRowCount + 1.0d * rightRowCount;
        RelOptCost cost = ((CostFactory) planner.getCostFactory()).createCost(
            cardinality,
            ioCost
        );
        LOG.debug(
            "{}: cost = {}, cardinality = {} = {} + {}",
            join,
            cost,
            cardinality,
            leftRowCount,
            rightRowCount
        );
        return cost;
    }

    /**
     * Passing this to visit resolves to the shuttle's generic RelNode overload, because this class
     * is not one of the logical relation types.
     */
    public RelNode accept(RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    public static NestedLoopJoin create(
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();
        return new NestedLoopJoin(cluster, left, right, condition, joinType);
    }
}
