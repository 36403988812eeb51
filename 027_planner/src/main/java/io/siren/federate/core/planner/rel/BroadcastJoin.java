/*
 * Defines a join node for the broadcast strategy, along with static helpers the planner uses to
 * decide on that strategy and to price it. isSearchCompatible and hasMultipleShards inspect an
 * EsJoin. The first tries to build the join search request. The second reads the left table's
 * routing and the cluster state. computeCost prices a CostedJoin from the left table's index and
 * node counts and from both sides' row counts, and it switches to the planner's huge cost once a
 * fixed ceiling is reached. create and copy build instances in the cluster of the given inputs.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.FederateCost;
import io.siren.federate.core.planner.FederateCostFactory;
import io.siren.federate.core.planner.schema.EsTable;
import io.siren.federate.core.planner.statistics.FederateRelMetadataQuery;
import io.siren.federate.core.planner.translation.search.JoinSearchRequestBuilder;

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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;

public class BroadcastJoin extends BaseJoin {

    private static final Logger logger = LogManager.getLogger(BroadcastJoin.class);

    protected BroadcastJoin(
            RelOptCluster cluster,
            RelNode left,
            RelNode right,
            RexNode condition,
            JoinRelType joinType
    ) {
        super(cluster, left, right, condition, joinType);
    }

    /**
     * Compatibility is tested by building the request. Only an IllegalArgumentException from the
     * builder maps to false, and any other exception propagates to the caller.
     */
    public static boolean isSearchCompatible(EsJoin join, SearchRequest searchRequest) {
        try {
            JoinSearchRequestBuilder.build(join, searchRequest);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * @return true if one of the indices of the table on the left side have more than one shard
     */
    public static boolean hasMultipleShards(EsJoin join) {
        EsTable leftEsTable = EsRelUtils.getEsTable(join.getLeft());
        // A left table routed to exactly one node returns false straight away, without reading
        // cluster state.
        if (leftEsTable.getRouting().getNodeIds().length == 1) {
            return false;
        }

        // The ClusterService comes from the planner context, so the planner must have been set up
        // with one for this lookup to work.
        ClusterService clusterService = join.getCluster()
                .getPlanner()
                .getContext()
                .unwrap(ClusterService.class);

        Metadata metadata = clusterService.state().metadata();

        // Returns true at the first left index with more than one shard. It returns false only
        // after every index has been checked.
        for (String index : leftEsTable.getIndices()) {
            IndexMetadata indexMetadata = metadata.index(index);
            if (indexMetadata.getNumberOfShards() > 1) {
                return true;
            }
        }

        return false;
    }

    public static RelOptCost computeCost(
            FederateRelMetadataQuery smq,
            CostedJoin join
    ) {
        EsTable leftEsTable = EsRelUtils.getEsTable(join.getLeft());

        int numberOfLeftIndices = leftEsTable.getIndices().length;

        int numberOfLeftNodes = leftEsTable.getRouting().getNodeIds().length;

        // Each right row is counted once per target, capped by whichever count is smaller. For
        // example, 3 left indices on 2 nodes give phi = 2.
        int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);

        double leftRowCount = join.getLeftRowCount(smq, 0);
        double rightRowCount = join.getRightRowCount(smq, 0);

        // cost when broadcasting from the right to the each of the left index cost * the number of nodes of
        // the left node.

        double networkCost = phi * rightRowCount;

        // Every row on both sides is weighted 1. For example, right = 1,000 rows with phi = 2
        // gives networkCost 2,000, and left = 5,000 rows gives ioCost 6,000.
        double ioCost = leftRowCount * 1 + rightRowCount * 1;
        RelOptPlanner planner = join.getCluster().getPlanner();
        FederateCost cost = ((FederateCostFactory) planner.getCostFactory()).createCost(networkCost, ioCost);

        // A total of 20,000,000 or more is replaced by the factory's huge cost, so the planner
        // treats this join as unaffordable rather than comparing the real figure.
        if (cost.getTotal() >= 20e6) {
            // defines a max cost

            logger.debug("{}: max cost for the broadcast join got reached", join);
            return planner.getCostFactory().makeHugeCost();
        }

        logger.debug(
                "{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}",
                join,
                cost,
                rightRowCount,
                numberOfLeftIndices,
                numberOfLeftNodes
        );

        return cost;
    }

    public static BroadcastJoin create(
            RelNode left,
            RelNode right,
            RexNode condition,
            JoinRelType joinType
    ) {
        // The node is placed in the left input's cluster.
        return new BroadcastJoin(left.getCluster(), left, right, condition, joinType);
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
        // The trait set and semiJoinDone are not used; the copy is rebuilt from the cluster and
        // the new inputs, condition and join type.
        return new BroadcastJoin(getCluster(), left, right, conditionExpr, joinType);
    }
}
