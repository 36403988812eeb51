/*
 * Extends the search node with a map from aggregation paths to expression trees, so a query plan's
 * filter tree and its aggregation trees move through planning together. The public constructor
 * splits a QueryPlan into its query and its aggregations. Rewriters can then update either part in
 * place, and toSearchRequest puts them back into a QueryPlan and applies that plan to the held
 * request.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.parser.QueryPlan;
import io.siren.federate.core.support.SearchRequestCopier;

import java.util.Map;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class AggregationSearchRex extends SearchRex {

    /**
     * This map is shared by reference with any clone made by cloneWith, so an in-place rewrite
     * through applyVisitorToAggregations is seen by both.
     */
    private final Map<AggregationPath, ExpressionTreeNode> aggregations;

    public AggregationSearchRex(SearchRequest searchRequest, RelDataType type, QueryPlan expressions) {
        super(expressions.getQuery(), searchRequest, type);
        this.aggregations = expressions.getAggregations();
    }

    private AggregationSearchRex(SearchRequest searchRequest, RelDataType type, ExpressionTreeNode query, Map<AggregationPath, ExpressionTreeNode> aggs) {
        super(query, searchRequest, type);
        this.aggregations = aggs;
    }

    public SearchSourceBuilder getSource() {
        return this.searchRequest.source();
    }

    @Override
    public AggregationSearchRex cloneWith(SearchRequestCopier searchRequestCloner) {
        // Only the request goes through the copier; the query tree and the aggregation map are
        // passed as the same objects.
        return new AggregationSearchRex(searchRequestCloner.copy(searchRequest), rowType, expressionTree, aggregations);
    }

    public SearchRequest toSearchRequest() {
        return new QueryPlan(this.expressionTree, this.aggregations).applyTo(searchRequest);
    }

    public Map<AggregationPath, ExpressionTreeNode> getAggregations() {
        return aggregations;
    }

    public void applyVisitorToAggregations(ExpressionTreeRewriter visitor) {
        // Each entry is replaced under its existing key, so the keys never change during the
        // iteration; the map must support replace.
        aggregations.forEach((path, node) -> {
            aggregations.replace(path, node.accept(visitor));
        });
    }

    @Override
    public boolean equals(Object obj) {
        // Equality adds the aggregations to the base check of query tree and row type; the held
        // search request is never compared.
        return obj instanceof AggregationSearchRex rex && (super.equals(obj) &&
                Objects.equals(aggregations, rex.aggregations));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), aggregations);
    }
}
