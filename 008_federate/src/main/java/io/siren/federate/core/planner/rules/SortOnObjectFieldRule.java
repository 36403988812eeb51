/*
 * Rejects sorting on runtime fields typed "federate_object". The operand admits only scans whose
 * request has a source with sorts. onMatch compares the root names of the field sorts with the
 * object fields collected from the request and throws, naming every offending field.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.sort.FieldSortBuilder;

/**
 * Rule which disables sorting on fields whose runtime mapping type is "federate_object".
 */
public class SortOnObjectFieldRule extends ObjectFieldJoinRule {

    public static final SortOnObjectFieldRule INSTANCE = new SortOnObjectFieldRule();


    private SortOnObjectFieldRule() {
        // Checking source and sorts for null here lets onMatch dereference them directly.
        super(operandJ(SirenTableFunctionScan.class, null, scan -> {
            SearchRequest searchRequest = scan.getSearchRequest();
            return searchRequest.source() != null
                    && searchRequest.source().sorts() != null;
        }, any()), SortOnObjectFieldRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        SirenTableFunctionScan rel = (SirenTableFunctionScan) call.rel(0);
        SearchRequest searchRequest = rel.getSearchRequest();

        Set<String> objectsFieldNames = ObjectFieldCollector.collectObjectFields(searchRequest);

        // Only FieldSortBuilder sorts are checked, and only the part before the first dot counts,
        // so a sort on "addr.city" is matched against an object field "addr".
        Set<String> objectFieldsInvolvedInSort = rel.getSearchRequest().source().sorts()
                .stream()
                .filter(sortClause -> sortClause instanceof FieldSortBuilder)
                .map(sortClause -> ((FieldSortBuilder) sortClause).getFieldName().split("\\.")[0])
                .filter(objectsFieldNames::contains)
                .collect(Collectors.toSet());

        if (!objectFieldsInvolvedInSort.isEmpty()) {
            // The names come from a set, so their order in the message is not fixed, e.g. Sorting
            // not supported on 'federate_object' fields: addr.
            throw new IllegalArgumentException(String.format("Sorting not supported on '%s' fields: %s",
                    "federate_object",
                    String.join(",", objectFieldsInvolvedInSort)));
        }
    }

}
