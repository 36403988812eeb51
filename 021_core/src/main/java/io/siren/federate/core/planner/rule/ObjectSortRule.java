/*
 * Rejects sorting on federate_object fields in an Elasticsearch scan. The rule matches only scans
 * whose request has a source with sort clauses. It collects the request's object field names,
 * compares them with the top-level name of each field sort, and throws an IllegalArgumentException
 * listing the offending names.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.EsScan;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.sort.FieldSortBuilder;

public class ObjectSortRule extends AbstractObjectFieldRule {
    
    
    public static final ObjectSortRule INSTANCE = new ObjectSortRule();
    
    private ObjectSortRule() {
        // The predicate performs the null checks, so onMatch can call source().sorts() directly.
        super(operandJ(EsScan.class, null, scan -> {
            SearchRequest searchRequest = scan.getRequest();
            return searchRequest.source() != null && searchRequest.source().sorts() != null;
        }, any()), ObjectSortRule.class.getSimpleName());
    }
    
    @Override
    public void onMatch(RelOptRuleCall call) {
        EsScan rel = call.rel(0);
        SearchRequest searchRequest = rel.getRequest();
        Set<String> objectsFieldNames = ObjectFieldCollector.collect(searchRequest);
        // Only field sorts are considered and other sort builders are ignored; the names go into a
        // set, so duplicates are reported once. Example: a sort on addr.city gives addr, which is
        // reported if addr is an object field.
        Set<String> objectFieldsInvolvedInSort = rel.getRequest()
                .source()
                .sorts()
                .stream()
                .filter(sortClause -> sortClause instanceof FieldSortBuilder)
                .map(sortClause -> ((FieldSortBuilder)sortClause).getFieldName().split("\\."))
                .map(term -> term[0])
                .filter(objectsFieldNames::contains)
                .collect(Collectors.toSet());
        if (!objectFieldsInvolvedInSort.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format("Sorting not supported on '%s' fields: %s",
                            "federate_object", String.join(",", objectFieldsInvolvedInSort)));
        }
    }
}
