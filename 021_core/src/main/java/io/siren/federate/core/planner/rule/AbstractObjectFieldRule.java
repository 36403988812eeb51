/*
 * Base class for planner rules that need the names of fields typed federate_object inside a search
 * request. Its nested collector walks a request through SearchRequestVisitor. For each join query
 * it classifies every runtime mapping and records the object-typed ones under their projected
 * alias when there is one. The rules below call collect and compare the names against join
 * references or sort fields.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.rewrite.SearchRequestVisitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.elasticsearch.action.search.SearchRequest;

public abstract class AbstractObjectFieldRule extends RelOptRule {
    public AbstractObjectFieldRule(RelOptRuleOperand operand, String description) {
        super(operand, description);
    }
    
    protected final static class ObjectFieldCollector implements SearchRequestVisitor {
        
        private final Set<String> objectFields = new HashSet<>();
        
        /**
         * Private, so each call to collect makes a fresh collector and the set never carries names
         * across requests.
         */
        private ObjectFieldCollector() {
        }
        
        static Set<String> collect(SearchRequest request) {
            ObjectFieldCollector visitor = new ObjectFieldCollector();
            visitor.visit(request);
            return visitor.objectFields;
        }
        
        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            // A join with no runtime mappings adds nothing at this level, but the joins nested
            // inside it are still visited below.
            if (joinQueryBuilder.getSearchRequest().source().runtimeMappings() != null) {
                for (Map.Entry<String, Object> rm : joinQueryBuilder.getSearchRequest().source().runtimeMappings().entrySet()) {
                    String type = FederateObjectFields.typeOf(rm.getKey(), rm.getValue());
                    final boolean isRuntimeObject = "federate_object".equals(type);
                    // Looks for a projected aliased field with the mapping's name. Its alias is
                    // used, or its own name if the alias is empty; with no such field the mapping
                    // name is kept. Example: mapping addr projected with alias a is recorded as a.
                    String aliasedFieldName = joinQueryBuilder.getProjectedFields()
                            .stream().filter(f -> f instanceof AliasedProjectField)
                            .filter(fn -> rm.getKey().equals(fn.name()))
                            .map(f -> (String) ((AliasedProjectField) f).getAlias().orElseGet(f::getName))
                            .findFirst()
                            .orElse(rm.getKey());
                    if (isRuntimeObject) {
                        objectFields.add(aliasedFieldName);
                    }
                }
            }
            // Continues the default traversal so that join queries nested inside this one are also
            // collected.
            SearchRequestVisitor.super.visitJoinQuery(joinQueryBuilder);
        }
    }
    
}
