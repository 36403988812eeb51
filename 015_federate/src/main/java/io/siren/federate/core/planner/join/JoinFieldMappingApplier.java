/*
 * Adds runtime field mappings for joined data to a search request. applyJoinMappings walks the
 * request's expression tree. For each join query operand, it finds the child stage by the join's
 * Dewey path and reads the Java class of each column in that stage's row type. It then hands the
 * join's projected fields to RuntimeMappingJoiner together with the mappings gathered so far. The
 * result is merged with the request's own runtime mappings and written back. The accumulated
 * mappings live in an instance field that is never reset, so they carry over between calls on the
 * same instance.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.querytree.BoolClause;
import io.siren.federate.core.planner.querytree.CompoundQuery;
import io.siren.federate.core.planner.querytree.PlanRewriter;
import io.siren.federate.core.planner.stage.JoinStageMapper;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.target.SearchRexNode;
import io.siren.federate.core.planner.schema.ColumnType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;

/**
 * Apply replacement of join projections in SearchRexNode
 */
public class JoinFieldMappingApplier {
    private final String jobId;
    private final JoinStageMapper joinToStageMapper;
    /**
     * Null until the first join is seen; afterwards it holds whatever RuntimeMappingJoiner
     * returned for the latest join.
     */
    private Map<String, Object> fieldMappings;

    public JoinFieldMappingApplier(String jobId, JoinStageMapper joinToStageMapper) {
        this.jobId = jobId;
        this.joinToStageMapper = joinToStageMapper;
    }

    public void applyJoinMappings(SearchRexNode rexSearchRequest) {
        // go through tree and join data, extracting runtime mappings

        rexSearchRequest.getExpressionTree().rewrite(new PlanRewriter() {
            @Override
            public BoolClause rewrite(BoolClause treeNode) {
                // The rewriter is used only to visit clauses: it returns every node unchanged, and
                // the rewritten tree is discarded.
                if (treeNode.getOperand() instanceof CompoundQuery.JoinQuery joinNode) {
                    // find corresponding children stage for this join field

                    StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getDeweyPath());
                    // Data id of the child stage, passed to the joiner along with the job id.
                    var dataId = DataIds.toDataId(stageNode.getDataIds());

                    // Calculate schema mappings
                    List<RelDataTypeField> fieldList = stageNode.getStageRoot().getRelNode().getRowType().getFieldList();

                    // Each column type is cast to a Calcite JavaType to read its class. Duplicate
                    // column names make toMap throw IllegalStateException.
                    Map<String, Class<? extends ColumnType>> mFields = fieldList.stream().collect(Collectors.toMap(RelDataTypeField::getName,
                            f -> (Class) ((RelDataTypeFactoryImpl.JavaType) f.getType()).getJavaClass()));

                    // Passing the previous result in and storing the returned map chains together
                    // the mappings of every join in the tree.
                    fieldMappings = RuntimeMappingJoiner.joinMappings(
                            joinNode.getProjectFields(),
                            dataId,
                            jobId,
                            fieldName -> mFields.get(fieldName),
                            fieldMappings
                    );
                }
                return treeNode;
            }
        });
        // Nothing is written when no join produced mappings, so the request's runtime mappings
        // stay as they were.
        if (fieldMappings != null && fieldMappings.size() > 0) {
            Map<String, Object> existingMappings = rexSearchRequest.getRuntimeMappings();
            if (existingMappings.size() > 0) {
                // add previous mappings
                for (var entry : existingMappings.entrySet()) {
                    // The request's own mappings are copied into the join mappings. A name present
                    // in both, for example price, raises PlannerException instead of letting one
                    // overwrite the other.
                    Object prev = fieldMappings.put(entry.getKey(), entry.getValue());
                    if (prev != null) {
                        throw new PlannerException("Unexpected field name collision [{}]", entry.getKey());
                    }
                }
            }
            rexSearchRequest.setRuntimeMappings(fieldMappings);

        }
    }
}
