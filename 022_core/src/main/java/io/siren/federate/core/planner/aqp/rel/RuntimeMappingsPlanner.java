/*
 * Collects runtime field mappings for the joins in a search request's expression tree and writes
 * them back into the request. On the way down, a visitor records the row-type fields of each join
 * node's stage LogicalJoin, keyed by join path. On the way back up, the outermost join builds
 * mappings for its project fields, looking up each field's type in that record.
 * applyRuntimeMappings then adds the request's own runtime mappings and stores the union on the
 * request. Subclasses can replace the collection step and keep the merge.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeVisitor;
import io.siren.federate.core.planner.aqp.expr.JoinPath;
import io.siren.federate.core.planner.aqp.expr.join.JoinNode;
import io.siren.federate.core.planner.aqp.search.RexSearchRequest;
import io.siren.federate.core.planner.aqp.stage.JoinToStageMapper;
import io.siren.federate.core.planner.aqp.stage.StageNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;

public class RuntimeMappingsPlanner {
    private final String jobId;

    private final JoinToStageMapper joinToStageMapper;

    protected Map<String, Object> runtimeMappings; // accumulates mappings from each expression tree

    public RuntimeMappingsPlanner(JobContext jobContext) {
        this.jobId = jobContext.getJobId();
        // The job's scheduler acts as the mapper from join paths to stage nodes.
        this.joinToStageMapper = jobContext.getScheduler();
    }

    /**
     * Checks field types used in the expression tree and updates original runtime mappings with additional ones
     */
    public void applyRuntimeMappings(RexSearchRequest rexSearchRequest) {
        collectRuntimeMappings(rexSearchRequest.getExpressionTree());

        // If nothing was collected, the request keeps its current mappings.
        if (runtimeMappings == null || runtimeMappings.isEmpty()) { // no runtime mappings are needed
            return;
        }

        // merge the existing mappings of the request into the ones collected from the tree
        Map<String, Object> existingMappings = rexSearchRequest.getRuntimeMappings();
        if (!existingMappings.isEmpty()) {
            for (var entry : existingMappings.entrySet()) {
                // With collected {a} and request {b} the result is {a, b}; a request mapping also
                // named a throws instead of overwriting.
                var prev = runtimeMappings.put(entry.getKey(), entry.getValue());
                if (prev != null) {
                    throw new PlannerException("Unexpected field name collision [{}]", entry.getKey());
                }
            }
        }

        rexSearchRequest.setRuntimeMappings(runtimeMappings);
    }

    protected void collectRuntimeMappings(ExpressionTreeNode expressionTreeNode) {
        Map<JoinPath, Map<String, RelDataType>> dTypes = new HashMap<>();

        expressionTreeNode.accept(new ExpressionTreeVisitor() {
            // Counts the join nodes currently open: preVisit raises it and postVisit lowers it, so
            // it returns to zero only when leaving an outermost join.
            private int joinDepth = 0;

            /**
             * Collects field types for join queries
             */
            @Override
            public ExpressionNode preVisit(ExpressionNode treeNode) {
                if (treeNode.getQueryBuilder() instanceof JoinNode joinNode) {
                    joinDepth++;

                    StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getPath());
                    final List<RelDataTypeField> fieldList = stageNode.getPlan().getJoin().getRowType().getFieldList();
                    // Collectors.toMap throws IllegalStateException if the join's row type repeats
                    // a field name.
                    Map<String, RelDataType> mFields = fieldList.stream()
                        .collect(Collectors.toMap(RelDataTypeField::getName, RelDataTypeField::getType));
                    dTypes.put(joinNode.getPath(), mFields);
                }

                return treeNode;
            }

            /**
             * Builds mapping for join queries
             */
            @Override
            public ExpressionNode postVisit(ExpressionNode treeNode) {
                if (treeNode.getQueryBuilder() instanceof JoinNode joinNode) {
                    joinDepth--;
                    if (joinDepth > 0) { // in a nested join only the outermost one builds the mappings
                        return treeNode;
                    }

                    // Inner joins are visited inside the outer one, so their field types are
                    // already recorded when the outer join builds; only the outer join's data id
                    // and project fields are used.
                    StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getPath());
                    DataIdentifier dataId = StageDataIds.of(stageNode.getStageId());

                    // The updater gets the same path-based type lookup that resolves the project
                    // fields.
                    var rmu = new RuntimeFieldMappingBuilder(new JoinRuntimeFieldUpdater(joinNode, plannerTypeLookup()));
                    runtimeMappings = rmu.buildRuntimeMappingsFromFields(
                        joinNode.getJoinQueryBuilder().getProjectFields(),
                        dataId,
                        jobId,
                        fieldName -> plannerTypeLookup().apply(joinNode.getPath(), fieldName),
                        runtimeMappings
                    );
                }

                return treeNode;
            }

            // Looks up the fields recorded for a path; a path never seen in preVisit throws
            // IllegalArgumentException, while an unknown field name yields null.
            private BiFunction<JoinPath, String, RelDataType> plannerTypeLookup() {
                return (path, fieldName) -> {
                    Map<String, RelDataType> relDataType = dTypes.get(path);
                    if (relDataType == null) {
                        throw new IllegalArgumentException(
                            "Unexpected null RelDataType for path %s when looking for planner type of %s".formatted(path, fieldName)
                        );
                    }
                    return relDataType.get(fieldName);
                };
            }
        });
    }
}
