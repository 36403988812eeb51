/*
 * Broadcast join variant whose I/O cost depends on the right side alone. canUseIndexJoin decides
 * from the left input whether the variant applies, and the static computeCost prices it; that
 * method hides BroadcastJoin.computeCost rather than overriding it. It shares BroadcastJoin's
 * static maxCost, so setMaxCost changes its cutoff too.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexJoin extends BroadcastJoin {

    private static final Logger LOGGER = LogManager.getLogger(IndexJoin.class);

    protected IndexJoin(final RelOptCluster cluster,
                        final RelNode left,
                        final RelNode right,
                        final RexNode condition,
                        final JoinRelType joinType
    ) {

        super(cluster, left, right, condition, joinType);
    }



    /**
     * Because this method is static, the caller chooses this pricing by naming IndexJoin; it is
     * not dispatched through the instance.
     */
    public static RelOptCost computeCost(StatisticsMetadata smq, final BaseJoin join) {
        final RelOptPlanner planner = join.getCluster().getPlanner();
        final IndexTable elasticsearchTable =
                RelValidationUtils.getTableDefinition(join.getLeft());

        final double rightRowCount = join.rightCardinality(smq, 0);
        // Network cost is computed as in BroadcastJoin: left lock names times right rows.
        final int numberOfLeftNodes = elasticsearchTable.getLockNames().length;

        final double networkCost = numberOfLeftNodes * rightRowCount;
        // I/O ignores the left side and weights each right row by 501, so 10,000 right rows give
        // an I/O cost of 5,010,000.
        final double ioCost = 500.0 * rightRowCount + 1.0 * rightRowCount;
        final Cost cost = ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost,
                ioCost);

        // Uses the same >= cutoff on network cost as BroadcastJoin, against the shared maxCost.
        if (cost.getNetwork() >= maxCost) {
            LOGGER.debug("{}: max cost for the index join got reached", join);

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
        return new IndexJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    public static IndexJoin create(final RelNode left,
                                final RelNode right,
                                final RexNode condition,
                                final JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();

        return new IndexJoin(cluster, left, right, condition, joinType);
    }

    public static boolean canUseIndexJoin(final AlgoJoin logicalJoin) {
        // Both checks look only at the left input. Every field must be indexed, and
        // validateNotRuntime, called with a null second argument, must return null. The && skips
        // the second call when not all fields are indexed.
        return RelValidationUtils.allFieldsIndexed(logicalJoin.getLeft()) &&
                RelValidationUtils.validateNotRuntime(logicalJoin.getLeft(), null) == null;
    }
}
