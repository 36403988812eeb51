/*
 * Base for rules that reject uses of runtime fields typed "federate_object". Subclasses call
 * ObjectFieldCollector.collectObjectFields on a search request. The collector walks the query tree
 * and, at each join query it reaches, reads that join's runtime mappings and records the name
 * under which each object-typed field is projected.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.planner.rewrite.QueryTreeVisitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.elasticsearch.action.search.SearchRequest;

public abstract class ObjectFieldJoinRule extends RelOptRule {
    public ObjectFieldJoinRule(RelOptRuleOperand operand, String description) {
        super(operand, description);
    }

    protected static final class ObjectFieldCollector implements QueryTreeVisitor {
        private final Set<String> objectFieldNames = new HashSet<>();

        private ObjectFieldCollector() {}

        /**
         * Returns all field names whose runtime mapping type is "federate_object".
         */
        static Set<String> collectObjectFields(SearchRequest request) {
            // Each call uses a fresh visitor, so names never carry over from one request to the
            // next.
            ObjectFieldCollector visitor = new ObjectFieldCollector();
            visitor.visitSearchRequest(request);
            return visitor.objectFieldNames;
        }

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            // A join query without runtime mappings adds nothing, but the traversal still
            // continues below it.
            if (joinQueryBuilder.getSearchRequest().source().runtimeMappings() != null) {
                for (Map.Entry<String, Object> rm : joinQueryBuilder.getSearchRequest()
                        .source()
                        .runtimeMappings()
                        .entrySet()) {
                    var type = RuntimeMappingBuilder.getType(rm.getKey(), rm.getValue());
                    var isRuntimeObject = "federate_object".equals(type);
                    // Picks the name the field is exposed under. An aliased projection with the
                    // same name yields its alias, or its name if no alias is set; with no such
                    // projection the mapping key itself is used. Example: mapping key "addr"
                    // projected with alias "a" records "a".
                    var aliasedFieldName = joinQueryBuilder.getProjectedFields().stream()
                            .filter(f -> f instanceof AliasedProjectField)
                            .filter(fn -> rm.getKey().equals(fn.getName()))
                            .map(f -> ((AliasedProjectField) f).getAlias().orElseGet(f::getName))
                            .findFirst()
                            .orElse(rm.getKey());
                    if (isRuntimeObject) {
                        objectFieldNames.add(aliasedFieldName);
                    }
                }
            }

            QueryTreeVisitor.super.visitJoinQuery(joinQueryBuilder);
        }
    }
}
