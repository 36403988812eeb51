/*
 * Costs an equi-join whose left input must have searchable fields and whose right input must have
 * aggregatable fields. It reuses BroadcastJoin's right-cardinality lookup and its static maxCost
 * cap. Only the right cardinality enters the cost: network is data nodes times it, and reads are
 * one index lookup plus one row read per right row, so left statistics are never queried.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.FederatedCost;
import io.siren.federate.core.planner.FederatedCostFactory;
import io.siren.federate.core.planner.SearchStatistics;
import io.siren.federate.core.planner.statistics.StatisticsMetadataQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexJoin extends BroadcastJoin {


    /**
     * A separate logger, because the parent's logger is private; debug output is tagged with
     * IndexJoin.
     */
    private static final Logger logger2 = LoggerFactory.getLogger(IndexJoin.class);

    protected IndexJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, left, right, condition, joinType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        StatisticsMetadataQuery smq = StatisticsMetadataQuery.instance(mq);

        SearchStatistics esStats = planner.getContext().unwrap(SearchStatistics.class);
        // rather than keeping a track of the rows flow,
        // just take into account the right row count
        Double rightRowCount = getRightRowCount(smq);
        final int numberOfDataNodes = esStats.getNumberOfDataNodes();
        final double networkCost = numberOfDataNodes * rightRowCount;
        // Example: 2 data nodes and 500 right rows give a network cost of 1000 and a read cost of
        // 500 times the sum of the index lookup and row read costs. An infinite right cardinality
        // exceeds maxCost and yields the huge cost.
        final double ioCost = StatisticsMetadataQuery.getIndexLookupCost() * rightRowCount +
                StatisticsMetadataQuery.getRowReadCost() * rightRowCount;
        final FederatedCost cost = (FederatedCost) ((FederatedCostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
        if (cost.getValue() >= maxCost) {
            logger2.debug("{}: max cost for the index join got reached", this);
            return planner.getCostFactory().makeHugeCost();
        }
        if (logger2.isDebugEnabled()) {
            logger2.debug("{}: cost = {}, rightCardinality = {}, numberOfDataNodes = {}",
                        this, cost, rightRowCount, numberOfDataNodes);
        }
        return cost;
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        assert traitSet.containsIfApplicable(Convention.INSTANCE);
        // Like the parent, this rebuilds the traits from JoinConvention and drops semiJoinDone,
        // but returns an IndexJoin so the subclass survives planner copies.
        return new IndexJoin(getCluster(), left, right, conditionExpr, joinType);
    }

    /** Creates an IndexJoin. */
    public static IndexJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        FieldValidator.requireSearchable(left);
        FieldValidator.requireAggregatable(right);

        final RelOptCluster cluster = left.getCluster();
        return new IndexJoin(cluster, left, right, condition, joinType);
    }

}
