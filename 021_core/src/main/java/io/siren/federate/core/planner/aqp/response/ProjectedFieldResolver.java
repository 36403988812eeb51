/*
 * Builds, for a stage tree, the visible output fields of its top-level inner joins, keyed by the
 * index of the scan's data query that consumes each join. A stage visitor first records each such
 * join's non-hidden row-type fields by Dewey path. The root fragment's search expression tree is
 * then walked, and each data query leaf whose path was recorded maps its path index to its field
 * name and those fields. No qualifying join yields PitContext.EMPTY, while joins found but never
 * matched raise PlannerException.
 */
package io.siren.federate.core.planner.aqp.response;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.expr.BoolClause;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.expr.LeafNode;
import io.siren.federate.core.planner.aqp.fields.FederateScanRel;
import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;
import io.siren.federate.core.planner.aqp.relbuild.SearchRex;
import io.siren.federate.core.planner.aqp.resolve.schema.EsTable;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageVisitor;
import io.siren.federate.core.index.query.DataQueryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataTypeField;

public class ProjectedFieldResolver {

    private ProjectedFieldResolver() {

    }

    public static PitContext.ProjectedFields buildReferences(StageNode rootStageNode) {
        Map<DeweyPath, List<PitContext.FieldReference>> projectedFieldReferences = new HashMap<>();

        rootStageNode.accept(new StageVisitor() {
            // Starts at 1, is raised on entering a join stage and lowered on leaving it, so only
            // join stages with no enclosing join stage are recorded.
            private int depth = 1;

            /**
             * Called before being triggered on a join stage
             *
             * @param stageNode the stage node
             */
            @Override
            public void beforeJoinStage(JoinStageNode stageNode) {
                if (depth == 1 && stageNode.getJoinNode().getLogicalJoin().isInnerJoin()) {
                    DeweyPath deweyPath = stageNode.getJoinNode().getLogicalJoin().getDeweyPath();

                    List<RelDataTypeField> fieldList = stageNode.getJoinNode().getLogicalJoin().getRowType().getFieldList();
                    // Fields that EsTable treats as hidden are dropped; the rest keep their order
                    // and types.
                    List<PitContext.FieldReference> fieldReferences = fieldList.stream().filter(f -> !EsTable.isHiddenField(f.getName()))
                            .map(f -> new PitContext.FieldReference(f.getName(), f.getType())).toList();
                    projectedFieldReferences.put(deweyPath, fieldReferences);
                }
                // Incremented after the check, so the current join itself is tested at the outer
                // depth.
                depth++;
            }

            /**
             * Called after being triggered on a join stage
             *
             * @param stageNode the stage node
             */
            @Override
            public void afterJoinStage(JoinStageNode stageNode) {
                depth--;
            }
        });
        if (projectedFieldReferences.isEmpty()) {
            return PitContext.EMPTY;
        }
        Map<Integer, PitContext.FieldReferences> refs = new HashMap<>();
        // Expects the root fragment's relation to be a FederateScanRel whose SearchRex holds the
        // expression tree; any other shape fails with a ClassCastException.
        ExpressionTreeNode expressionTreeNode = ((SearchRex)((FederateScanRel) rootStageNode.getFragment().getRoot().getRelNode()).getSearchRex()).getExpressionTree();
        expressionTreeNode.accept(new ExpressionTreeRewriter(){
            @Override
            public BoolClause enterUnary(BoolClause treeNode) {
                if (treeNode.getChild() instanceof LeafNode<?>) {
                    LeafNode<?> opTreeNode = (LeafNode<?>) treeNode.getChild();
                    if (opTreeNode.getQueryBuilder() instanceof DataQueryBuilder) {
                        DataQueryBuilder dataQueryBuilder = (DataQueryBuilder) opTreeNode.getQueryBuilder();
                        if (projectedFieldReferences.containsKey(dataQueryBuilder.getDeweyPath())) {
                            // Keyed by the path's index, so two matching leaves with the same
                            // index keep the later one. For example, a top-level inner join at a
                            // path with index 2 and visible fields a and b, met by a data query on
                            // field f, gives 2 mapped to f with a and b.
                            refs.put(
                                    dataQueryBuilder.getDeweyPath().getIndex(),
                                    new PitContext.FieldReferences(
                                            dataQueryBuilder.getFieldName(),
                                            projectedFieldReferences.get(dataQueryBuilder.getDeweyPath())
                                    )
                            );
                        }
                    }
                }
                return treeNode;
            }
        });
        if (refs.isEmpty()) {
            throw new PlannerException("Failed to retrieve the references of the projected fields");
        }
        return new PitContext.ProjectedFields(refs);
    }

}
