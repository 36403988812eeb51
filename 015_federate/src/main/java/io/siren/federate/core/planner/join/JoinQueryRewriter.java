/*
 * Rewrites a plan's boolean-clause tree so that each join node becomes a concrete leaf query that
 * reads the join's computed data. For each clause, rewrite checks whether its query is a
 * JoinQuery. If it is, it looks up the join's stage node by Dewey path through the shared
 * JoinStageMapper, takes that stage's data id, and picks one of three builders by the join's
 * algorithm type. Every builder receives the job id, the data id, the path and an AlgoReference
 * naming the join, and copies the join's boost and query name onto the new query.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.FilterQuery;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ParentJoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.algo.AlgoReference;
import io.siren.federate.core.planner.querytree.BoolClause;
import io.siren.federate.core.planner.querytree.OperandExpression;
import io.siren.federate.core.planner.querytree.PlanPath;
import io.siren.federate.core.planner.querytree.PlanRewriter;
import io.siren.federate.core.planner.querytree.JoinQuery;
import io.siren.federate.core.planner.stage.JoinStageMapper;

public class JoinQueryRewriter implements PlanRewriter {

  private final String jobId;
  private final JoinStageMapper stageMapper;

  public JoinQueryRewriter(final String jobId, final JoinStageMapper stageMapper) {
    this.jobId = jobId;
    this.stageMapper = stageMapper;
  }

  @Override
  public BoolClause rewrite(final BoolClause treeNode) {
    // Clauses that do not hold a JoinQuery fall through and are returned as the same instance, so
    // the rewriter can be applied to every node of the tree.
    if (treeNode.getQuery() instanceof JoinQuery joinNode) {
      final var stageNode = this.stageMapper.getStageNode(joinNode.getDeweyPath());
      final var dataId = DataIds.of(stageNode.getDataId());
      // As a switch expression over the enum with no default, it must name every AlgoType, so
      // adding a constant fails to compile until it is mapped here. Broadcast and routing joins
      // share the parent-field query.
      return switch (this.resolveAlgoType(joinNode.getDeweyPath())) {
        case INDEX_JOIN -> treeNode.withQuery(this.buildIndexQuery(dataId, joinNode));
        case BROADCAST_JOIN, ROUTING_JOIN -> treeNode.withQuery(this.buildBroadcastQuery(dataId, joinNode));
        case HASH_JOIN -> treeNode.withQuery(this.buildHashQuery(dataId, joinNode));
      };
    }
    return treeNode;
  }

  /**
   * Reads the algorithm type chosen for the join from the relational node held by the stage mapped
   * to this path.
   */
  private JoinQueryBuilder.AlgoType resolveAlgoType(final PlanPath path) {
    final var stageNode = this.stageMapper.getStageNode(path);
    final var join = stageNode.getRelNode().getJoin();
    return join.getAlgoType();
  }

  private OperandExpression<ParentJoinQueryBuilder> buildBroadcastQuery(final DataId inputDataId, final JoinQuery joinNode) {
    // Only the left field of the first join condition is used as the parent field; further
    // conditions are not read here.
    final var parentField = joinNode.getConditions().get(0).getLeftField();
    final var queryBuilder = new ParentJoinQueryBuilder(parentField,
                                                        this.jobId,
                                                        inputDataId,
                                                        joinNode.getDeweyPath(),
                                                        new AlgoReference(this.stageMapper.getStageNode(joinNode.getDeweyPath())
                                                                                          .getRelNode()
                                                                                          .getJoin()
                                                                                          .getName()));
    queryBuilder.boost(joinNode.getBoost());
    queryBuilder.queryName(joinNode.getQueryName());
    return new OperandExpression<>(queryBuilder);
  }

  /**
   * Unlike the other two builders, the hash variant takes no field, only the reference to the
   * join's data.
   */
  private OperandExpression<DataInputQuery> buildHashQuery(final DataId inputDataId, final JoinQuery joinNode) {
    final DataInputQuery queryBuilder = new DataInputQuery(this.jobId, inputDataId, joinNode.getDeweyPath(),
                                                           new AlgoReference(this.stageMapper.getStageNode(joinNode.getDeweyPath())
                                                                                             .getRelNode()
                                                                                             .getJoin()
                                                                                             .getName()));
    queryBuilder.boost(joinNode.getBoost());
    queryBuilder.queryName(joinNode.getQueryName());
    return new OperandExpression<>(queryBuilder);
  }

  private OperandExpression<FilterQuery> buildIndexQuery(final DataId inputDataId, final JoinQuery joinNode) {
    // The filter is applied on the left field of the first condition, just as in the broadcast
    // case.
    final var leftField = joinNode.getConditions().get(0).getLeftField();
    final var queryBuilder = new FilterQuery(leftField,
                                             this.jobId,
                                             inputDataId,
                                             joinNode.getDeweyPath(),
                                             new AlgoReference(this.stageMapper.getStageNode(joinNode.getDeweyPath())
                                                                               .getRelNode()
                                                                               .getJoin()
                                                                               .getName()));
    queryBuilder.boost(joinNode.getBoost());
    queryBuilder.queryName(joinNode.getQueryName());
    return new OperandExpression<>(queryBuilder);
  }
}
