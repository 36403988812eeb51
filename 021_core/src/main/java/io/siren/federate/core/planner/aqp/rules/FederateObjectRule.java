package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.aqp.logical.FederatedRelVisitor;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link PlanRule} that targets the {@code federate_object} type.
 *
 */
public abstract class FederateObjectRule implements PlanRule {

    /**
     * Collects the names (or aliases) of the runtime fields of {@code federate_object} type.
     */
    protected final static class ObjectFieldCollector implements FederatedRelVisitor {

        private final Set<String> runtimeObjectFields = new HashSet<>();

        /**
         * Builds a new collector on each call, so names gathered for one plan never carry over
         * into the next. The returned set holds the names from every table function scan the
         * visitor reaches from rel.
         */
        static Set<String> collectRuntimeObjectFields(FederatedRelNode rel) {
            var visitor = new ObjectFieldCollector();
            rel.acceptVisitor(visitor);
            return visitor.runtimeObjectFields;
        }

        @Override
        public void beforeTableFunctionScan(FederatedTableFunctionScan scan) {
            var runtimeMappings = scan.getCallNode().getRuntimeMappings();
            if (!runtimeMappings.isEmpty()) {
                for (Map.Entry<String, Object> entry : runtimeMappings.entrySet()) {
                    var type = FederateObjectFields.typeOf(entry.getKey(), entry.getValue());
                    var isRuntimeObject = "federate_object".equals(type);
                    // Reports the field's alias when the mapping key matches an AliasedProjectField that
                    // has one, and otherwise the mapping key itself. For example, key "obj"
                    // aliased to "o" yields "o", and an unmatched key "obj" yields "obj".
                    var aliasedFieldName = scan.getIndexTable().getFields().stream()
                            .filter(f -> f instanceof AliasedProjectField)
                            .filter(fn -> entry.getKey().equals(fn.getName()))
                            .map(f -> ((AliasedProjectField)f).getAlias().orElseGet(f::getName)).findFirst().orElse(entry.getKey());
                    if (isRuntimeObject) {
                        runtimeObjectFields.add(aliasedFieldName);
                    }
                }
            }
        }
    }
}
