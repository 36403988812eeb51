/*
 * Rewrites a query tree one node at a time, replacing each join node with a join query builder
 * that reads the data produced by the stage planned for that join. The mapper turns the join's
 * path into its stage. The stage id becomes the input data id, and the stage's logical join
 * supplies the algorithm type and the settings. Broadcast and routing joins share one builder,
 * while index and hash joins each get their own. Every builder takes the node's boost and query
 * name, and nodes that are not joins come back unchanged.
 */
package io.siren.federate.core.planner.engine.plan;

import io.siren.federate.core.index.query.HashJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.RoutingJoinQueryBuilder;
import io.siren.federate.core.index.query.condition.FieldJoinCondition;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.engine.logical.JoinContext;
import io.siren.federate.core.planner.engine.logical.JoinStage;
import io.siren.federate.core.planner.engine.stage.JoinToStageMapper;
import io.siren.federate.core.planner.engine.stage.StageNode;
import io.siren.federate.core.planner.engine.tree.JoinPath;
import io.siren.federate.core.planner.engine.tree.RewrittenQuery;
import io.siren.federate.core.planner.engine.tree.TreeNode;
import io.siren.federate.core.planner.engine.tree.TreeRewriter;
import io.siren.federate.core.planner.engine.tree.node.JoinNode;

public class JoinQueryRewriter implements TreeRewriter {

    /**
     * Passed unchanged into each builder created here.
     */
    private final String jobId;
    /**
     * Looked up several times for the same node's path (for the data id, the algorithm type and
     * the settings), so each lookup should give the same stage.
     */
    private final JoinToStageMapper joinToStageMapper;

    public JoinQueryRewriter(String jobId, JoinToStageMapper joinToStageMapper) {
        this.jobId = jobId;
        this.joinToStageMapper = joinToStageMapper;
    }

    @Override
    public TreeNode rewrite(TreeNode node) {
        // The type of the wrapped node decides, not the tree node itself.
        if (node.getNode() instanceof JoinNode) {
            JoinNode joinNode = (JoinNode) node.getNode();
            StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getPath());
            // Deriving the data id from the stage id points the builder at that stage's output.
            DataId dataId = StageDataIds.toDataId(stageNode.getStageId());
            return node.withNode(
                switch (resolveAlgoType(joinNode.getPath())) {
                    case INDEX_JOIN -> buildIndexQuery(dataId, joinNode);
                    case BROADCAST_JOIN, ROUTING_JOIN -> buildRoutingQuery(dataId, joinNode);
                    case HASH_JOIN -> buildHashQuery(dataId, joinNode);
                });
        } else {
            return node;
        }
    }

    /**
     * Repeats the mapper lookup for the path, then reads the algorithm chosen on the stage's
     * logical join.
     */
    private JoinQueryBuilder.AlgoType resolveAlgoType(JoinPath path) {
        StageNode stageNode = joinToStageMapper.getStageNode(path);
        JoinStage join = stageNode.getLogicalPlan().getJoin();
        return join.getAlgoType();
    }

    private RewrittenQuery<RoutingJoinQueryBuilder> buildRoutingQuery(
            DataId inputDataId,
            JoinNode joinNode) {
        // only take the first part of the join condition
        String parentField = ((FieldJoinCondition) joinNode.getConditions().get(0)).getLeftField();
        // Only the left field of the first condition is used: with conditions [a=b, c=d],
        // parentField is a. An empty condition list throws IndexOutOfBoundsException, and a first
        // condition of another type throws ClassCastException.
        RoutingJoinQueryBuilder queryBuilder = new RoutingJoinQueryBuilder(parentField, jobId, inputDataId, joinNode.getPath(),
                new JoinContext(joinToStageMapper.getStageNode(joinNode.getPath()).getLogicalPlan().getJoin().getSettings()));
        // Boost and query name are copied from the join node so the rewrite does not drop them.
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new RewrittenQuery<>(queryBuilder);
    }

    private RewrittenQuery<HashJoinQueryBuilder> buildHashQuery(
            DataId inputDataId,
            JoinNode joinNode) {
        // The hash builder takes no parent field, so the join conditions are not read here.
        HashJoinQueryBuilder queryBuilder = new HashJoinQueryBuilder(jobId, inputDataId, joinNode.getPath(),
                new JoinContext(joinToStageMapper.getStageNode(joinNode.getPath()).getLogicalPlan().getJoin().getSettings()));
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new RewrittenQuery<>(queryBuilder);
    }

    private RewrittenQuery<IndexJoinQueryBuilder> buildIndexQuery(
            DataId inputDataId,
            JoinNode joinNode) {

        // only take the first part of the join condition
        String parentField = ((FieldJoinCondition) joinNode.getConditions().get(0)).getLeftField();
        // The parent field is taken as in buildRoutingQuery, from the left side of the first
        // condition only.
        IndexJoinQueryBuilder queryBuilder = new IndexJoinQueryBuilder(parentField, jobId, inputDataId,
                joinNode.getPath(), new JoinContext(joinToStageMapper.getStageNode(joinNode.getPath()).getLogicalPlan().getJoin().getSettings()));
        queryBuilder.boost(joinNode.getBoost());
        queryBuilder.queryName(joinNode.getQueryName());
        return new RewrittenQuery<>(queryBuilder);
    }

}
