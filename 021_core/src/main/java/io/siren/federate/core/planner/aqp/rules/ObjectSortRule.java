/*
 * Rejects sorting on runtime fields of federate_object type in the search run below a singleton
 * exchange. Most of the work happens in matches, which collects the offending sort fields into an
 * instance field; apply then only reads that field, so apply depends on a preceding matches call
 * on the same node that returned true.
 */
package io.siren.federate.core.planner.aqp.rules;

import java.util.Set;
import java.util.stream.Collectors;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;

import org.elasticsearch.search.sort.FieldSortBuilder;

/**
 * A {@link PlanRule} that forbids sorting on object typed fields.
 *
 */
public class ObjectSortRule extends FederateObjectRule {

    public static final String SORT_ERROR_MESSAGE = "Sorting not supported on '%s' fields: %s";

    /**
     * Set by matches and read by apply; it is null until matches first returns true.
     */
    private Set<String> objectSortFields;

    @Override
    public boolean matches(FederatedRelNode node) {
        if (!isSingletonExchange(node)) {
            return false;
        }
        var scan = (FederatedTableFunctionScan) node.getInput(0);
        var searchRequest = scan.getCallNode();

        // With no source or no sort clauses, the rule does not match and apply is skipped.
        if (searchRequest.getSource() != null &&
                searchRequest.getSource().sorts() != null &&
                !searchRequest.getSource().sorts().isEmpty()) {

            searchRequest.getSource().sorts().get(0).order().name();
            var objectsFieldNames = ObjectFieldCollector.collectRuntimeObjectFields(node);

            // Only the first dotted segment is compared, so a sort on "obj.x" is reported as "obj"
            // when "obj" is a runtime object field.
            objectSortFields = searchRequest.getSource().sorts().stream()
                    .filter(sortClause -> sortClause instanceof FieldSortBuilder)
                    .map(sortClause -> ((FieldSortBuilder) sortClause).getFieldName().split("\\.")[0])
                    .filter(objectsFieldNames::contains)
                    .collect(Collectors.toSet());
            return true;
        }
        return false;
    }

    /**
     * @throws IllegalArgumentException if a field sent for sorting is of the {@code federate_object} type
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        if (!objectSortFields.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(SORT_ERROR_MESSAGE, "federate_object", String.join(",", objectSortFields))
            );
        }
        return node;
    }
}
