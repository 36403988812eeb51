/*
 * Broadcast join variant priced by the smaller of the left table's index count and node count,
 * with static helpers that decide whether it applies. isPushdownable runs the routing join check
 * against a search request. hasMultipleShards reads the cluster metadata of the left table's
 * indices. computeCost charges the right rows once per left index or per left node, whichever
 * count is lower.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.rules.RoutingJoinValidationRule;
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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;

public class MultiIndexJoin extends BroadcastJoin {

    private static final Logger LOGGER = LogManager.getLogger(MultiIndexJoin.class);

    protected MultiIndexJoin(final RelOptCluster cluster,
                           final RelNode left,
                           final RelNode right,
                           final RexNode condition,
                           final JoinRelType joinType
    ) {

        super(cluster, left, right, condition, joinType);
    }

    public static boolean isPushdownable(final AlgoJoin join, final SearchRequest searchRequest) {
        try {
            // validateJoin signals a failed check by throwing IllegalArgumentException, which
            // becomes false here; any other exception still propagates.
            RoutingJoinValidationRule.validateJoin(join, searchRequest);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        return true;
    }

    public static boolean hasMultipleShards(AlgoJoin join) {
        final IndexTable leftEsTable =
               RelValidationUtils.getTableDefinition(join.getLeft());
        // A left table on a single node returns false at once, without consulting cluster state.
        if (leftEsTable.getContextIds().getNodeIds().length == 1) {
            return false;
        }
        // The planner context must supply a ClusterService for the metadata lookup below.
        final ClusterService clusterService = join
                .getCluster()
                .getPlanner()
                .getContext()
                .unwrap(ClusterService.class);
        final Metadata metadata = clusterService.state().metadata();

        // Returns true as soon as any left index has more than one shard, and false if every index
        // has one.
        for (String index : leftEsTable.getIndices()) {
            IndexMetadata indexMetadata = metadata.index(index);

            if (indexMetadata.getNumberOfShards() > 1) {
                return true;
            }
        }

        return false;
    }

    public static RelOptCost computeCost(StatisticsMetadata smq, final BaseJoin join) {
        final IndexTable leftEsTable =
               RelValidationUtils.getTableDefinition(join.getLeft());

        final int numberOfLeftIndices = leftEsTable.getIndices().length;
        final int numberOfLeftNodes = leftEsTable.getContextIds().getNodeIds().length;
        // phi is the number of copies of the right rows that are charged. For example, 5 indices
        // on 3 nodes give phi = 3, so 2,000,000 right rows cost 6,000,000 on the network.
        final int phi = Math.min(numberOfLeftIndices, numberOfLeftNodes);
        final double leftRowCount = join.leftCardinality(smq, 0);
        final double rightRowCount = join.rightCardinality(smq, 0);

        final double networkCost = phi * rightRowCount;
        // I/O counts both sides once, as in BroadcastJoin.
        final double ioCost = 1.0 * leftRowCount + 1.0 * rightRowCount;
        final RelOptPlanner planner = join.getCluster().getPlanner();
        final Cost cost = ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost,
                ioCost);

        // This is the fixed DEFAULT_MAX_COST, not maxCost, so setMaxCost has no effect here.
        if (cost.getNetwork() >= DEFAULT_MAX_COST) {
            LOGGER.debug("{}: max cost for the broadcast join got reached", join);

            return planner.getCostFactory().makeHugeCost();
        }

        LOGGER.debug(
                "{}: cost = {}, rightCardinality = {}, numberOfLeftIndices = {}, numberOfLeftNodes = {}",
                join, cost, rightRowCount, numberOfLeftIndices, numberOfLeftNodes);

        return cost;
    }

    public static MultiIndexJoin create(final RelNode left,
                                      final RelNode right,
                                      final RexNode condition,
                                      final JoinRelType joinType
    ) {
        return new MultiIndexJoin(left.getCluster(), left, right, condition, joinType);
    }

    @Override
    public Join copy(final RelTraitSet traitSet,
                     final RexNode conditionExpr,
                     final RelNode left,
                     final RelNode right,
                     final JoinRelType joinType,
                     final boolean semiJoinDone) {
        // Unlike its parent, this copy asserts nothing about the trait set; the new node still
        // gets the Siren convention from BaseJoin.
        return new MultiIndexJoin(getCluster(), left, right, conditionExpr, joinType);
    }
}
