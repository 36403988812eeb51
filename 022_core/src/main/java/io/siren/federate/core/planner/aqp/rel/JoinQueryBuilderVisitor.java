/*
 * Rewrites an expression tree so that each join node becomes an executable join query, chosen by
 * the algorithm its stage was planned with. For a node whose query builder is a JoinNode, preVisit
 * asks the JoinToStageMapper for the stage of the join's path and derives the stage's
 * DataIdentifier. It reads the algorithm from that stage's LogicalJoin and swaps the node for a
 * QueryNode wrapping a routing, hash, field-index or conditions-index builder. Every builder gets
 * the job id, that data id, the join path and a JoinCacheKey made from the logical join's
 * signature, and copies the join node's boost and query name; other nodes pass through unchanged.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.index.query.ConditionsIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.FieldIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.HashJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.RoutingJoinQueryBuilder;
import io.siren.federate.core.index.query.TypedQuery;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.io.data.CacheKey;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.aqp.expr.ExpressionNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeVisitor;
import io.siren.federate.core.planner.aqp.expr.JoinPath;
import io.siren.federate.core.planner.aqp.expr.QueryNode;
import io.siren.federate.core.planner.aqp.expr.join.JoinNode;
import io.siren.federate.core.planner.aqp.logical.JoinCacheKey;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.stage.JoinToStageMapper;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.common.JoinPathId;

import java.util.List;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;

public class JoinQueryBuilderVisitor implements ExpressionTreeVisitor {
    private final String jobId;

    private final JoinToStageMapper joinToStageMapper;
    private final Long batchSize;

    /**
     * The batch size is read once here, taking the cluster metadata settings first and falling
     * back to the node settings; only the conditions-based index join builder uses it.
     */
    public JoinQueryBuilderVisitor(String jobId, JoinToStageMapper joinToStageMapper, ClusterService clusterService) {
        this.jobId = jobId;
        this.joinToStageMapper = joinToStageMapper;
        final Settings dynamicSettings = clusterService.state().metadata().settings();
        final Settings nodeSettings = clusterService.getSettings();
        this.batchSize = PlannerSettings.BATCH_SIZE.get(dynamicSettings, nodeSettings);
    }

    /**
     * Replaces each {@link JoinNode} of the tree with a join query built for its join algorithm
     */
    @Override
    public ExpressionNode preVisit(ExpressionNode treeNode) {
        if (treeNode.getQueryBuilder() instanceof JoinNode joinNode) {
            StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getPath());
            DataIdentifier dataId = StageDataIds.of(stageNode.getStageId());

            // The switch has no default branch, so a new AlgoType constant stops this from
            // compiling until it is given a case; broadcast and routing joins share the same query
            // builder.
            return switch (getJoinAlgoType(joinNode.getPath())) {
                case INDEX_JOIN -> treeNode.replaceWith(buildIndexJoinQuery(dataId, joinNode));
                case BROADCAST_JOIN, ROUTING_JOIN -> treeNode.replaceWith(buildRoutingJoinQuery(dataId, joinNode));
                case HASH_JOIN -> treeNode.replaceWith(buildHashJoinQuery(dataId, joinNode));
            };
        }

        return treeNode;
    }

    /**
     * The algorithm comes from the stage plan's LogicalJoin, not from the JoinNode, so the
     * planner's choice for the stage decides which query type is built.
     */
    private JoinQueryBuilder.AlgoType getJoinAlgoType(JoinPath path) {
        StageNode stageNode = joinToStageMapper.getStageNode(path);
        LogicalJoin join = stageNode.getPlan().getJoin();
        return join.getAlgoType();
    }

    private QueryNode<RoutingJoinQueryBuilder> buildRoutingJoinQuery(DataIdentifier inputDataId, JoinNode joinNode) {
        // Only the left field of the first condition is used, because the routing builder takes a
        // single parent field.
        String parentField = ((JoinCondition) joinNode.getConditions().get(0)).getLeftField();

        RoutingJoinQueryBuilder queryBuilder = new RoutingJoinQueryBuilder(
            parentField,
            jobId,
            inputDataId,
            joinNode.getPath(),
            new JoinCacheKey(joinToStageMapper.getStageNode(joinNode.getPath()).getPlan().getJoin().getSignature())
        );
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());

        return new QueryNode<>(queryBuilder);
    }

    private QueryNode<HashJoinQueryBuilder> buildHashJoinQuery(DataIdentifier inputDataId, JoinNode joinNode) {

        HashJoinQueryBuilder queryBuilder = new HashJoinQueryBuilder(
            jobId,
            inputDataId,
            joinNode.getPath(),
            new JoinCacheKey(joinToStageMapper.getStageNode(joinNode.getPath()).getPlan().getJoin().getSignature())
        );
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());

        return new QueryNode<>(queryBuilder);
    }

    /**
     * Chooses between two index-join builders: a join on one condition whose left field is "title"
     * gets a FieldIndexJoinQueryBuilder on "title", while a join with several conditions, or one
     * condition on "_index", gets a ConditionsIndexJoinQueryBuilder over the whole condition list
     * with the configured batch size.
     */
    private QueryNode<TypedQuery> buildIndexJoinQuery(DataIdentifier inputDataId, JoinNode joinNode) {
        final List<JoinCondition> conditions = joinNode.getJoinQueryBuilder().getConditions();
        final LogicalJoin logicalJoin = joinToStageMapper.getStageNode(joinNode.getPath()).getPlan().getJoin();

        final CacheKey cacheKey = new JoinCacheKey(logicalJoin.getSignature());
        float boost = joinNode.getBoost();
        String queryName = joinNode.getQueryName();

        TypedQuery<?> queryBuilder;
        // Because || short-circuits, usesIndexField runs only when the logical join does not
        // report multiple conditions, which is the case its assertion expects.
        if (logicalJoin.hasMultipleConditions() || usesIndexField(joinNode.getJoinQueryBuilder())) {
            queryBuilder = new ConditionsIndexJoinQueryBuilder(
                jobId,
                new JoinPathId(joinNode.getPath().getElements()),
                inputDataId,
                conditions,
                cacheKey,
                batchSize
            );
        } else {
            // In this branch the join has a single condition that is not on "_index", so its left
            // field is all the field-based builder needs.
            String leftField = conditions.getFirst().getLeftField();
            queryBuilder = new FieldIndexJoinQueryBuilder(leftField, jobId, inputDataId, joinNode.getPath(), cacheKey);
        }

        queryBuilder.boost(boost);
        queryBuilder.queryName(queryName);

        return new QueryNode<>(queryBuilder);
    }

    /**
     * Returns true only when the first condition's left field is exactly "_index"; a compareTo
     * result of 0 means the strings are equal.
     */
    private boolean usesIndexField(JoinQueryBuilder joinQueryBuilder) {
        assert joinQueryBuilder.getConditions().size() == 1 : "This method should be called when the join contains a single condition";
        return joinQueryBuilder.getConditions().get(0).getLeftField().compareTo("_index") == 0;
    }
}
