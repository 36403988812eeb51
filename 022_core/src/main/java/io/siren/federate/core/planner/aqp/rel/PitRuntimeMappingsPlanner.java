/*
 * Collects runtime mappings for point-in-time queries. It visits only ReferenceQueryBuilder nodes
 * whose path id has projected fields in the PitContext, and adds one runtime mapping per projected
 * field, tagged with the PIT job id and that reference's data id. Object-typed fields get their
 * sub-fields from the type's metadata through an updater callback. Results accumulate in the
 * inherited runtimeMappings field, which the parent's applyRuntimeMappings then merges with the
 * request's own mappings.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.index.query.ReferenceQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeVisitor;
import io.siren.federate.core.planner.aqp.expr.QueryNode;
import io.siren.federate.core.planner.aqp.pit.PitContext;
import io.siren.federate.core.planner.aqp.schema.elastic.TypeFactory;
import io.siren.federate.core.planner.aqp.search.RexSearchRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.index.query.QueryBuilder;

public class PitRuntimeMappingsPlanner extends RuntimeMappingsPlanner {
    private final PitContext pitContext;

    public PitRuntimeMappingsPlanner(JobContext jobContext, PitContext pitContext) {
        super(jobContext);
        this.pitContext = pitContext;
    }

    @Override
    public void applyRuntimeMappings(RexSearchRequest rexSearchRequest) {
        // With no projected references nothing can be collected, so the request is left untouched
        // and the parent's merge never runs.
        if (pitContext.getProjections().getReferencesByPath().isEmpty()) {
            return;
        }

        super.applyRuntimeMappings(rexSearchRequest);
    }

    @Override
    protected void collectRuntimeMappings(ExpressionTreeNode expressionTreeNode) {
        // Unlike the parent, which reacts to join nodes in pre and post visits, this visitor only
        // inspects query nodes.
        expressionTreeNode.accept(new ExpressionTreeVisitor() {
            @Override
            public <O extends QueryBuilder> QueryNode<O> visitQuery(QueryNode<O> treeNode) {
                if (treeNode.getQueryBuilder() instanceof ReferenceQueryBuilder queryBuilder) {
                    int path = queryBuilder.getReference().getPathId();
                    if (pitContext.getProjections().getReferencesByPath().containsKey(path)) {
                        var projectedFieldsReferences = pitContext.getProjections().getReferencesByPath().get(path);
                        // The callback runs only for object-typed fields. It finds the projected
                        // field by name, throwing PlannerException if it is absent, then stores
                        // the metadata keys under "fields" and a copy of the metadata under
                        // "objects", keyed by the field name. For field "o" with meta
                        // {"a":"x","b":"y"} that gives fields ["a","b"] and objects
                        // {"o":{"a":"x","b":"y"}}.
                        var rmu = new RuntimeFieldMappingBuilder((fieldName, runtimeFieldMap) -> {
                            var projectedField = projectedFieldsReferences.getProjectedFields()
                                .stream()
                                .filter(pf -> pf.getName().equals(fieldName))
                                .findFirst()
                                .orElseThrow(() -> new PlannerException("projected field [%s] is missing", fieldName));
                            RelDataType relDataType = projectedField.getType();
                            Map<String, String> meta = ((TypeFactory.FederateType) relDataType).getMeta();
                            Map<String, LinkedHashMap<String, String>> nestedObjects = new HashMap<>();
                            nestedObjects.put(fieldName, new LinkedHashMap<>(meta));
                            runtimeFieldMap.put("fields", meta.keySet().stream().toList());
                            runtimeFieldMap.put("objects", nestedObjects);
                        });
                        // Passing the current map in and assigning the result back lets mappings
                        // from several references accumulate; a field name that is already present
                        // keeps its first mapping.
                        PitRuntimeMappingsPlanner.this.runtimeMappings = rmu.buildRuntimeMappingsFromProjectedFields(
                            projectedFieldsReferences.getProjectedFields(),
                            projectedFieldsReferences.getDataId(),
                            pitContext.getJobId(),
                            PitRuntimeMappingsPlanner.this.runtimeMappings
                        );
                    }
                }
                return treeNode;
            }
        });
    }

}
