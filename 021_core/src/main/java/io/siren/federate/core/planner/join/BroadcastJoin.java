/*
 * A join whose cost models sending the right side to every data node of the left table. The
 * network cost is the left table's data node count times the right cardinality, and the IO cost is
 * the left cardinality plus the right cardinality. Any cost at or above a static maximum is
 * replaced by the planner's huge cost. IndexJoin shares this static maximum, which is changed only
 * through the test hooks.
 */
package io.siren.federate.core.planner.join;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.planner.types.ElasticsearchTable;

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

/**
 * Join whose cost is capped by a configurable maximum; above it the planner gets a huge cost.
 */
public class BroadcastJoin extends AbstractEsJoin {
    protected static final int DEFAULT_MAX_COST = 20_000_000;

    /**
     * A static, mutable field, so a change through setMaxBroadcastCost affects every BroadcastJoin
     * and IndexJoin cost computed afterwards in the same JVM.
     */
    protected static int maxBroadcastCost = DEFAULT_MAX_COST;

    private static final Logger LOG = LogManager.getLogger(BroadcastJoin.class);

    protected BroadcastJoin(
        RelOptCluster cluster,
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        super(cluster, left, right, condition, joinType);
    }

    @VisibleForTesting
    static void setMaxBroadcastCost(int cost) {
        maxBroadcastCost = cost;
    }

    @VisibleForTesting
    static void resetMaxBroadcastCost() {
        maxBroadcastCost = DEFAULT_MAX_COST;
    }

    /**
     * A static method that works on any AbstractEsJoin. The left input must resolve to an
     * ElasticsearchTable through JoinUtils.findTable, and only the comparison at position 0 is
     * used. Example: 3 data nodes, a right cardinality of 1000 and a left cardinality of 5000 give
     * a network cost of 3000 and an IO cost of 6000.
     */
    public static RelOptCost computeCost(MetadataQuery smq, AbstractEsJoin join) {
        RelOptPlanner planner = join.getCluster().getPlanner();
        ElasticsearchTable elasticsearchTable = JoinUtils.findTable(join.getLeft());
        double rightRowCount = join.estimateRightRowCount(smq, 0);
        double leftRowCount = join.estimateLeftRowCount(smq, 0);
        int numberOfLeftNodes = elasticsearchTable.getDataNodes().length;
        double networkCost = numberOfLeftNodes * rightRowCount;
        double ioCost = 1.0d * leftRowCount + 1.0d * rightRowCount;
        Cost cost = ((CostFactory) planner.getCostFactory()).createCost(networkCost, ioCost);
        // The comparison is >=, so a cost exactly equal to the maximum is also turned into the
        // huge cost.
        if (cost.getValue() >= maxBroadcastCost) {
            LOG.debug("{}: max cost for the broadcast join got reached", join);
            return planner.getCostFactory().makeHugeCost();
        }
        LOG.debug(
            "{}: cost = {}, rightCardinality = {}, numberOfLeftDataNodes = {}",
            join,
            cost,
            rightRowCount,
            numberOfLeftNodes
        );
        return cost;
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
        return new BroadcastJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    /**
     * Passing this to visit resolves to the shuttle's generic RelNode overload, because this class
     * is not one of the logical relation types.
     */
    public RelNode accept(RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    public static BroadcastJoin create(
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        final RelOptCluster cluster = left.getCluster();
        return new BroadcastJoin(cluster, left, right, condition, joinType);
    }
}
