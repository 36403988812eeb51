/*
 * Physical join node priced from the sum of the two sides' join-field cardinalities. The static
 * computeCost looks up the cardinality of the first equality's left and right fields and uses
 * their sum as both cost components. Unlike the broadcast family it applies no ceiling, so its
 * cost grows without a cutoff.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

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

public class NestedLoopJoin extends BaseJoin{

    private static final Logger LOGGER = LogManager.getLogger(NestedLoopJoin.class);

    protected NestedLoopJoin(final RelOptCluster cluster,
                          final RelNode left,
                          final RelNode right,
                          final RexNode condition,
                          final JoinRelType joinType
    ) {

        super(cluster, left, right, condition, joinType);
    }

    @Override
    public Join copy(final RelTraitSet traitSet,
                     final RexNode conditionExpr,
                     final RelNode left,
                     final RelNode right,
                     final JoinRelType joinType,
                     final boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);
        // Rebuilt with the new inputs and condition; semiJoinDone has no effect.
        return new NestedLoopJoin(getCluster(), left, right, conditionExpr, joinType);
    }


    public static RelOptCost computeCost(StatisticsMetadata smq, final BaseJoin join) {
        final RelOptPlanner planner = join.getCluster().getPlanner();
        // Performs the same lookup as leftCardinality(smq, 0), written out with leftFieldName(0),
        // so only the first equality of a conjunction is priced.
        final double leftRowCount = smq.getCardinality(
                join.getLeft(),
                join.leftFieldName(0)
        );
        final double rightRowCount = smq.getCardinality(
                join.getRight(),
                join.rightFieldName(0)
        );

        // Both cost parts get the same value: 1,000 left rows and 4,000 right rows give
        // makeCost(5,000, 5,000).
        final double cardinality = leftRowCount + rightRowCount;
        final double ioCost = 1.0 * leftRowCount + 1.0 * rightRowCount;

        // The first argument fills the place that the broadcast joins use for network cost.
        final RelOptCost cost = ((SirenCostFactory) planner.getCostFactory()).makeCost(cardinality, ioCost);

        LOGGER.debug("{}: cost = {}, cardinality = {} = {} + {}", join, cost, cardinality, leftRowCount, rightRowCount);

        return cost;
    }

    @Override
    public RelNode accept(final RelShuttle shuttle) {
        // Dispatches to the shuttle's generic RelNode visit, because RelShuttle has no overload
        // for this class.
        return shuttle.visit(this);
    }

    /**
     * The cluster is taken from the left input.
     */
    public static NestedLoopJoin create(final RelNode left,
                                        final RelNode right,
                                        final RexNode condition,
                                        final JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();

        return new NestedLoopJoin(cluster, left, right, condition, joinType);
    }
}
