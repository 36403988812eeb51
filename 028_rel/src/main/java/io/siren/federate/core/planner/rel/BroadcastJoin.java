/*
 * Costs an equi-join that ships the right input to each data node, so the planner can weigh it
 * against the other join kinds. The cost adds a network part (data nodes times right cardinality)
 * to a read part over both sides' cardinalities, each taken per join key from the statistics
 * query. A cost at or above the shared maxCost threshold is turned into the planner's huge cost.
 * The factory checks that both inputs have only aggregatable fields before building the node.
 */
package io.siren.federate.core.planner.rel;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.FederatedCost;
import io.siren.federate.core.planner.FederatedCostFactory;
import io.siren.federate.core.planner.SearchStatistics;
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

public class BroadcastJoin extends AbstractEquiJoin {
    protected final static int DEFAULT_MAX_COST = 20_000_000;

    /**
     * The threshold is static, so it is shared by every BroadcastJoin and IndexJoin; tests change
     * it through setMaxCost and must call resetMaxCost to restore the default.
     */
    protected static int maxCost = DEFAULT_MAX_COST;



    private static final Logger logger = LoggerFactory.getLogger(BroadcastJoin.class);

    protected BroadcastJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, left, right, condition, joinType);
    }

    @VisibleForTesting
    static void setMaxCost(int maxCost) {
        BroadcastJoin.maxCost = maxCost;
    }

    @VisibleForTesting
    static void resetMaxCost() {
        BroadcastJoin.maxCost = DEFAULT_MAX_COST;
    }

    /**
     * Cardinality of the left join key. Missing statistics give positive infinity, which pushes
     * the cost past maxCost so the planner gets a huge cost instead of a cheap guess.
     */
    protected Double getLeftRowCount(StatisticsMetadataQuery mq) {
        Double left = mq.getCardinality(getLeft(), getLeftKeyName());
        if (left == null) {
            return Double.POSITIVE_INFINITY;
        }
        return left;
    }

    protected Double getRightRowCount(StatisticsMetadataQuery mq) {
        Double right = mq.getCardinality(getRight(), getRightKeyName());
        if (right == null) {
            return Double.POSITIVE_INFINITY;
        }
        return right;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        StatisticsMetadataQuery smq = StatisticsMetadataQuery.instance(mq);

        SearchStatistics esStats = planner.getContext().unwrap(SearchStatistics.class);
        Double rightRowCount = getRightRowCount(smq);
        Double leftRowCount = getLeftRowCount(smq);
        // the right side is sent to every data node
        final int numberOfDataNodes = esStats.getNumberOfDataNodes();
        final double networkCost = numberOfDataNodes * rightRowCount;
        // Example: 3 data nodes and a right cardinality of 1000 give a network cost of 3000, while
        // the read cost is rowReadCost times left plus right cardinality.
        final double ioCost = StatisticsMetadataQuery.getRowReadCost() * leftRowCount +
                StatisticsMetadataQuery.getRowReadCost() * rightRowCount;

        final FederatedCost cost = (FederatedCost) ((FederatedCostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
        if (cost.getValue() >= maxCost) {
            logger.debug("{}: max cost for the broadcast join got reached", this);
            return planner.getCostFactory().makeHugeCost();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("{}: cost = {}, rightCardinality = {}, numberOfDataNodes = {}",
                        this, cost, rightRowCount, numberOfDataNodes);
        }
        return cost;
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(Convention.INSTANCE);
        // The given trait set and the semiJoinDone flag are not kept; the constructor rebuilds the
        // traits from JoinConvention.
        return new BroadcastJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    @Override
    public RelNode accept(RelShuttle shuttle) {
        return shuttle.visit(this);
    }


    /** Creates a BroadcastJoin. */
    public static BroadcastJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        // Either check throws IllegalArgumentException naming the offending fields, so no node is
        // built for non-aggregatable inputs.
        FieldValidator.requireAggregatable(left);
        FieldValidator.requireAggregatable(right);

        final RelOptCluster cluster = left.getCluster();
        return new BroadcastJoin(cluster, left, right, condition, joinType);
    }

}
