/*
 * Adds runtime mappings for join projections to a search request. A visitor walks the request's
 * expression tree. For each outermost join query, it looks up the join's stage, derives that
 * stage's physical data id, and builds runtime field definitions typed from the stage plan's row
 * type. The collected definitions are then merged with the request's own runtime mappings and set
 * on the request.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.BoolClause;
import io.siren.federate.core.planner.plan.TreeVisitor;
import io.siren.federate.core.planner.plan.AbstractQuery.JoinNodeQuery;
import io.siren.federate.core.planner.rel.SearchRexNode;
import io.siren.federate.core.planner.stage.JoinStageRegistry;
import io.siren.federate.core.planner.stage.StageNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;

public class RuntimeMappingCollector {

    private final String jobId;
    private final JoinStageRegistry joinToStageMapper;
    /**
     * Null until the first join adds a definition. It is never reset, so a later call on the same
     * instance carries earlier definitions forward.
     */
    private Map<String, Object> fieldMappings;

    public RuntimeMappingCollector(
            String jobId,
            JoinStageRegistry joinToStageMapper
    ) {
        this.jobId = jobId;
        this.joinToStageMapper = joinToStageMapper;
    }

    public void applyRuntimeMappings(SearchRexNode rexSearchRequest) {
        rexSearchRequest.getExpressionTree().accept(new TreeVisitor() {
            // Counts join nodes entered and not yet exited. Nested joins that are skipped are
            // still counted, so the decrement in exitUnary stays balanced.
            private int depth = 0;
            @Override
            public BoolClause enterUnary(BoolClause treeNode) {
                if (treeNode.getQuery() instanceof JoinNodeQuery) {
                    final var joinNode = (JoinNodeQuery) treeNode.getQuery();
                    // We want to skip nested JOINs and process only the first JOIN in the stack
                    if(depth++ > 0) {
                        return treeNode;
                    }

                    final StageNode stageNode = joinToStageMapper.getStageNode(joinNode.getDeweyPath());
                    final DataId dataId = PhysicalDataId.fromSignature(stageNode.getPhysicalSignature());

                    // Assumption is that the type and field exists in the target of the JOIN;
                    List<RelDataTypeField> fieldList = stageNode.getPlan().getRelNode().getRowType().getFieldList();
                    // Types are looked up by field name alone, and the Dewey path the builder
                    // passes is ignored. Collectors.toMap throws if two row-type fields share a
                    // name.
                    Map<String, RelDataType> mFields = fieldList.stream()
                            .collect(Collectors.toMap(RelDataTypeField::getName, RelDataTypeField::getType));

                    fieldMappings = RuntimeMappingBuilder.buildRuntimeMappings(joinNode.getJoinQueryBuilder(), dataId, jobId,
                            (path, fieldName) -> mFields.get(fieldName), fieldMappings);
                }
                return treeNode;
            }

            @Override
            public BoolClause exitUnary(BoolClause treeNode) {
                if (treeNode.getQuery() instanceof JoinNodeQuery) {
                    depth--;
                }
                return treeNode;
            }
        });

        // When no join produced a definition, the request's runtime mappings are left untouched.
        if (fieldMappings != null && !fieldMappings.isEmpty()) {
            final var existingMappings = rexSearchRequest.getRuntimeMappings();
            if (!existingMappings.isEmpty()) {
                for (Map.Entry<String, Object> entry : existingMappings.entrySet()) {
                    // Copies the request's mappings into the built map. A name already defined by
                    // a join projection throws a PlannerException; entries copied before the
                    // collision remain in fieldMappings.
                    final var prev = fieldMappings.put(entry.getKey(), entry.getValue());
                    if (prev != null) {
                        throw new PlannerException("Unexpected field name collision [{}]", entry.getKey());
                    }
                }
            }
            rexSearchRequest.setRuntimeMappings(fieldMappings);
        }
    }
}
