/*
 * A subclass of BroadcastJoin with its own cost model. The network cost is the left table's data
 * node count times the right cardinality, and the IO cost is 501 times the right cardinality; the
 * left cardinality is not used. It shares BroadcastJoin's maximum-cost cutoff. canUseIndexJoin
 * checks whether an AlgoJoin's left input is a plain scan with no filter.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.planner.types.ElasticsearchTable;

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
    private static final Logger LOG2 = LogManager.getLogger(IndexJoin.class);

    protected IndexJoin(
        RelOptCluster cluster,
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        super(cluster, left, right, condition, joinType);
    }

    /**
     * This static method hides BroadcastJoin.computeCost rather than overriding it, so which one
     * runs depends on the class named at the call. Example: 2 data nodes and a right cardinality
     * of 1000 give a network cost of 2000 and an IO cost of 501000.
     */
    public static RelOptCost computeCost(MetadataQuery smq, AbstractEsJoin join) {
        RelOptPlanner planner = join.getCluster().getPlanner();
        ElasticsearchTable elasticsearchTable = JoinUtils.findTable(join.getLeft());
        double rightRowCount = join.estimateRightRowCount(smq, 0);
        int numberOfLeftNodes = elasticsearchTable.getDataNodes().length;
        double networkCost = numberOfLeftNodes * rightRowCount;
        double ioCost = 500.0d * rightRowCount + 1.0d * rightRowCount;
        Cost cost = ((CostFactory) planner.getCostFactory()).createCost(networkCost, ioCost);
        // shares the maximum cost setting of the broadcast join
        if (cost.getValue() >= maxBroadcastCost) {
            LOG2.debug("{}: max cost for the index join got reached", join);
            return planner.getCostFactory().makeHugeCost();
        }
        LOG2.debug(
            "{}: cost = {}, rightCardinality = {}, numberOfLeftDataNodes = {}",
            join,
            cost,
            rightRowCount,
            numberOfLeftNodes
        );
        return cost;
    }

    /**
     * Overrides the inherited copy so that planner copies stay IndexJoin rather than becoming
     * BroadcastJoin.
     */
    public Join copy(
        RelTraitSet traitSet,
        RexNode conditionExpr,
        RelNode left,
        RelNode right,
        JoinRelType joinType,
        boolean semiJoinDone
    ) {
        assert traitSet.containsIfApplicable(EsConvention.CONVENTION);
        return new IndexJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    public static IndexJoin create(
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();
        return new IndexJoin(cluster, left, right, condition, joinType);
    }

    /**
     * Returns true only when JoinUtils reports the left input as a scan and finds no filter on it.
     */
    public static boolean canUseIndexJoin(AlgoJoin logicalJoin) {
        return JoinUtils.isScan(logicalJoin.getLeft())
            && JoinUtils.getFilter(logicalJoin.getLeft(), null) == null;
    }
}
