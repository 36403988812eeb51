/*
 * Top of a plan tree, holding the search request and its direct children. getProjectedFields
 * collects the first field of each direct JoinNode child, once each and in child order. accept
 * visits the children first and hands their results, with this node, to the visitor.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

public class RootNode extends PlanNode {

    private final SearchRequest searchRequest;

    public RootNode(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public List<String> getProjectedFields() {
        List<String> projectedFields = new ArrayList<>();

        // Only direct children are scanned; joins nested deeper are not considered.
        for (PlanNode child : children) {
            if (child instanceof JoinNode) {
                // For example, children with first fields a, b, a yield [a, b].
                String field = ((JoinNode) child).getFields()[0];
                if (!projectedFields.contains(field)) {
                    projectedFields.add(((JoinNode) child).getFields()[0]);
                }
            }
        }

        return projectedFields;
    }

    public String getIndicesHash() {
        // The hash depends on the order of the index names.
        return Integer.toString(Arrays.hashCode(searchRequest.indices()));
    }

    public String getSortKey() {
        return "_doc";
    }

    @Override
    public <R> R accept(PlanNodeVisitor visitor) {
        // Post-order: each child's result is computed before the visitor sees the root.
        List<R> list = new ArrayList<>();
        for (PlanNode child : children) {
            list.add(child.accept(visitor));
        }
        return (R) visitor.visit(this, list);
    }
}
