/*
 * Costs a plain equi-join of two aggregatable inputs through the project's CostFactory, with no
 * cost cap. The cost pairs a cardinality, the sum of both join-key cardinalities from the
 * statistics query, with a read cost of rowReadCost per row on each side.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.StatisticsMetadataQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleJoin extends AbstractEquiJoin {

    private static final Logger logger = LoggerFactory.getLogger(SimpleJoin.class);

    protected SimpleJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, left, right, condition, joinType);
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(JoinConvention.convention);
        // The trait set is only asserted; the new node rebuilds its traits from JoinConvention.
        return new SimpleJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        StatisticsMetadataQuery smq = StatisticsMetadataQuery.instance(mq);
        // Both cardinalities must be non-null. Unlike the broadcast and index joins there is no
        // fallback to infinity, and the values are unboxed in the sum.
        Double leftRowCount = smq.getCardinality(getLeft(), getLeftKeyName());
        Double rightRowCount = smq.getCardinality(getRight(), getRightKeyName());

        // Example: 100 left and 300 right key rows give a cardinality of 400 and a read cost of
        // 400 times rowReadCost.
        Double cardinality = leftRowCount + rightRowCount;

        final double ioCost = StatisticsMetadataQuery.getRowReadCost() * leftRowCount +
                StatisticsMetadataQuery.getRowReadCost() * rightRowCount;

        final RelOptCost cost = ((CostFactory) planner.getCostFactory()).createCost(cardinality, ioCost);
        if (logger.isDebugEnabled()) {
            logger.debug("{}: cost = {}, cardinality = {} = {} + {}", this, cost, cardinality, leftRowCount, rightRowCount);
        }
        return cost;
    }

    @Override
    public RelNode accept(RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    /** Creates a SimpleJoin. */
    public static SimpleJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        // Either failing check throws IllegalArgumentException before any node is created.
        FieldValidator.requireAggregatable(left);
        FieldValidator.requireAggregatable(right);

        return new SimpleJoin(left.getCluster(), left, right, condition, joinType);
    }
}
