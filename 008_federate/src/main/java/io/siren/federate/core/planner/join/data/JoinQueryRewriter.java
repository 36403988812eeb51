/*
 * Rewrites the join nodes of a boolean query tree into concrete join query builders once the join
 * stages are planned. As a tree visitor, enterUnary looks at each clause. A clause whose query is
 * a JoinNodeQuery is resolved through the stage registry by its Dewey path, which yields the
 * physical signature used to derive the data id and the logical join whose algorithm type picks
 * the builder. The registry must hold a stage node for every join path in the tree, or the lookups
 * fail. Every other clause is returned unchanged.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.sql.logical.LogicalCacheKey;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.plan.AbstractQuery.JoinNodeQuery;
import io.siren.federate.core.planner.plan.BoolClause;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.QueryOperandNode;
import io.siren.federate.core.planner.plan.TreeVisitor;
import io.siren.federate.core.planner.stage.JoinStageRegistry;
import io.siren.federate.core.planner.stage.StageNode;

public class JoinQueryRewriter implements TreeVisitor {

    /**
     * Passed unchanged to every query builder created here.
     */
    private final String jobId;
    private final JoinStageRegistry joinToStageMapper;

    public JoinQueryRewriter(String jobId, JoinStageRegistry joinToStageMapper) {
        this.jobId = jobId;
        this.joinToStageMapper = joinToStageMapper;
    }

    @Override
    public BoolClause enterUnary(BoolClause treeNode) {
        if (treeNode.getQuery() instanceof JoinNodeQuery joinNode) {
            final StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getDeweyPath());
            // The data id comes from the stage's physical signature, while each builder's cache
            // key below comes from the logical join signature, so the rewritten query carries
            // both.
            final DataId dataId = PhysicalDataId.fromSignature(stageNode.getPhysicalSignature());

            // The algorithm type stored on the logical join picks the builder. Index join uses the
            // index-join builder, broadcast and routing joins share the semi-join builder, and
            // hash join uses a doc-ids query that takes no join field.
            final BoolClause rewritten = switch (getAlgoType(joinNode.getDeweyPath())) {
                case INDEX_JOIN -> {
                    yield treeNode.withQuery(buildIndexJoinQuery(dataId, joinNode));
                }
                case BROADCAST_JOIN, ROUTING_JOIN -> {
                    yield treeNode.withQuery(buildRoutingQuery(dataId, joinNode));
                }
                case HASH_JOIN -> {
                    yield treeNode.withQuery(buildHashJoinQuery(dataId, joinNode));
                }
            };
            return rewritten;
        }
        return treeNode;
    }

    /**
     * Looks up the same stage node again by path and reads the algorithm type chosen on its
     * logical join.
     */
    private JoinQueryBuilder.AlgoType getAlgoType(DeweyPath path) {
        StageNode stageNode = joinToStageMapper.getStageNode(path);
        LogicalJoin join = stageNode.getPlanNodeHolder().getJoinNode();
        return join.getAlgoType();
    }

    private QueryOperandNode<HashSemiJoinQueryBuilder> buildRoutingQuery(DataId inputDataId, JoinNodeQuery joinNode) {
        // Only the left field of the first condition is used. Conditions must be non-empty, or
        // this throws.
        final String parentField = joinNode.getConditions().get(0).getLeftField();
        HashSemiJoinQueryBuilder queryBuilder = new HashSemiJoinQueryBuilder(parentField, jobId, inputDataId, joinNode.getDeweyPath(),
                new LogicalCacheKey(joinToStageMapper.getStageNode(joinNode.getDeweyPath()).getPlanNodeHolder().getJoinNode().getSignature()));
        // Boost and query name are copied from the join node, so the rewritten clause keeps the
        // scoring weight and the named-query label of the clause it replaces.
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new QueryOperandNode<>(queryBuilder);
    }

    /**
     * Hash joins read no field from the conditions. The builder gets only the job, the data id,
     * the Dewey path and the logical cache key, so an empty condition list is accepted here.
     */
    private QueryOperandNode<DocIdsQueryBuilder> buildHashJoinQuery(DataId inputDataId, JoinNodeQuery joinNode) {
        DocIdsQueryBuilder queryBuilder = new DocIdsQueryBuilder(jobId, inputDataId, joinNode.getDeweyPath(),
                new LogicalCacheKey(joinToStageMapper.getStageNode(joinNode.getDeweyPath()).getPlanNodeHolder().getJoinNode().getSignature()));
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new QueryOperandNode<>(queryBuilder);
    }

    private QueryOperandNode<IndexJoinQueryBuilder> buildIndexJoinQuery(DataId inputDataId, JoinNodeQuery joinNode) {
        // Like the routing query, this relies on the conditions being non-empty.
        final String leftField = joinNode.getConditions().get(0).getLeftField();
        IndexJoinQueryBuilder queryBuilder = new IndexJoinQueryBuilder(leftField, jobId, inputDataId, joinNode.getDeweyPath(),
                new LogicalCacheKey(joinToStageMapper.getStageNode(joinNode.getDeweyPath()).getPlanNodeHolder().getJoinNode().getSignature()));
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new QueryOperandNode<>(queryBuilder);
    }

}
