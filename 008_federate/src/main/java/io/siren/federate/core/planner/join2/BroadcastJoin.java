/*
 * Physical join node priced as sending the right side to the left side's nodes. The static
 * computeCost prices any BaseJoin from its left and right join-field cardinalities and from the
 * left table's lock-name count. A network cost at or above a shared threshold becomes the
 * planner's huge cost, so such a plan loses. IndexJoin and MultiIndexJoin extend this class, and
 * IndexJoin also reads the same static maxCost.
 */
package io.siren.federate.core.planner.join2;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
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

public class BroadcastJoin extends BaseJoin {

    /**
     * Ceiling on network cost, measured in right rows times left nodes.
     */
    protected static final int DEFAULT_MAX_COST = 20000000;

    /**
     * Static and mutable, so a change applies to every BroadcastJoin and IndexJoin pricing until
     * resetMaxCost restores the default.
     */
    protected static int maxCost = DEFAULT_MAX_COST;

    private static final Logger LOGGER = LogManager.getLogger(BroadcastJoin.class);

    protected BroadcastJoin(final RelOptCluster cluster,
                          final RelNode left,
                          final RelNode right,
                          final RexNode condition,
                          final JoinRelType joinType
    ) {

        super(cluster, left, right, condition, joinType);
    }

    @VisibleForTesting
    static void setMaxCost(final int cost) {
        maxCost = cost;
    }

    @VisibleForTesting
    static void resetMaxCost() {
        maxCost = DEFAULT_MAX_COST;
    }

    public static RelOptCost computeCost(StatisticsMetadata smq, final BaseJoin join) {
        final RelOptPlanner planner = join.getCluster().getPlanner();
        final IndexTable elasticsearchTable =
             RelValidationUtils.getTableDefinition(join.getLeft());

        final double rightRowCount = join.rightCardinality(smq, 0);
        final double leftRowCount = join.leftCardinality(smq, 0);
        // The left table's lock-name count is used as the number of left data nodes, each of which
        // receives all the right rows.
        final int numberOfLeftNodes = elasticsearchTable.getLockNames().length;

        // With 3 lock names and 1,000,000 right rows the network cost is 3,000,000, which is below
        // the ceiling. With 25 lock names it is 25,000,000, and the huge cost is returned.
        final double networkCost = numberOfLeftNodes * rightRowCount;
        // I/O counts every row on both sides once.
        final double ioCost = 1.0 * leftRowCount + 1.0 * rightRowCount;
        final Cost cost = ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost,
                ioCost);

        // Because the test is >=, a network cost exactly equal to maxCost is already rejected.
        if (cost.getNetwork() >= maxCost) {
            LOGGER.debug("{}: max cost for the broadcast join got reached", join);

            return planner.getCostFactory().makeHugeCost();
        }

        LOGGER.debug("{}: cost = {}, rightCardinality = {}, numberOfLeftDataNodes = {}", join, cost, rightRowCount,
                numberOfLeftNodes);

        return cost;
    }

    @Override
    public Join copy(final RelTraitSet traitSet,
                     final RexNode conditionExpr,
                     final RelNode left,
                     final RelNode right,
                     final JoinRelType joinType,
                     final boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);
        // Returns a new node with the given inputs and condition; the trait set is used only by
        // the assertion, and semiJoinDone is not used.
        return new BroadcastJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    @Override
    public RelNode accept(final RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    public static BroadcastJoin create(final RelNode left,
                                       final RelNode right,
                                       final RexNode condition,
                                       final JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();

        return new BroadcastJoin(cluster, left, right, condition, joinType);
    }
}
