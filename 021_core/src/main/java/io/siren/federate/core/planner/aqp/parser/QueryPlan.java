/*
 * Pairs the main query's expression tree with one expression tree per aggregation path. normalize
 * and accept never change a plan; each returns a new one. applyTo writes the trees back into a
 * SearchRequest, changing that request in place. normalize picks its form from the request itself.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.planner.aqp.AggregationRewriter;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.aqp.expr.ExpressionNormalizer;
import io.siren.federate.core.planner.aqp.expr.ExpressionNormalizer.NormalFormType;
import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.support.AggregationFieldClearer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.sort.SortBuilders;

public record QueryPlan(ExpressionTreeNode query, Map<AggregationPath, ExpressionTreeNode> aggregations) {

    public QueryPlan(final ExpressionTreeNode query) {
        // No aggregation expressions are given, so applyTo still rewrites any aggregations on the
        // request, against an empty map.
        this(query, Collections.emptyMap());
    }
    
    public QueryPlan normalize(final SearchRequest searchRequest) {
        final NormalFormType normalFormType = resolveNormalFormType(searchRequest);
        final ExpressionTreeNode normalizedQuery = ExpressionNormalizer.normalize(query, normalFormType);
        // A LinkedHashMap keeps the aggregation paths in the order the source map yields them.
        Map<AggregationPath, ExpressionTreeNode> normalizedAggregations = new LinkedHashMap<>();
        aggregations.forEach((path, node) -> {
            normalizedAggregations.put(path, ExpressionNormalizer.normalize(node, normalFormType));
        });
        return new QueryPlan(normalizedQuery, normalizedAggregations);
    }
    
    /**
     * The request's query is always replaced. Aggregations are rewritten only when present, and
     * the old ones are cleared before the rewritten builder is set.
     */
    public SearchRequest applyTo(final SearchRequest searchRequest) {
        searchRequest.source().query(ExpressionQueries.toQuery(query));
        if (searchRequest.source().aggregations() != null) {
            final AggregatorFactories.Builder aggregations = searchRequest.source().aggregations();
            final AggregatorFactories.Builder builder =
                AggregationRewriter.rewriteAggregations(aggregations, this.aggregations);
            AggregationFieldClearer.clearAggregations(searchRequest.source());
            searchRequest.source().aggregationsBuilder(builder);
        }
        return searchRequest;
    }

    /**
     * Scoring form is chosen when scores can matter: tracked scores, a size other than 0, or a
     * sort on score. Example: size 0, no track_scores and no sorts gives FILTERING.
     */
    private NormalFormType resolveNormalFormType(final SearchRequest searchRequest) {
        if (searchRequest.source().trackScores()) {
            return NormalFormType.SCORING;
        } else if (searchRequest.source().size() != 0) {
            return NormalFormType.SCORING;
        } else if (searchRequest.source().sorts() != null && 
                   searchRequest.source().sorts().contains(SortBuilders.scoreSort())) {
            return NormalFormType.SCORING;
        }
        return NormalFormType.FILTERING; 
    }

    public QueryPlan accept(final ExpressionTreeRewriter visitor) {
        final ExpressionTreeNode expressionTreeNode = query.accept(visitor);
        // Collectors.toMap gives no ordering guarantee, unlike the LinkedHashMap used in
        // normalize.
        final Map<AggregationPath, ExpressionTreeNode> aggsMap = aggregations.entrySet().stream()
            .collect(Collectors.toMap(
                e -> e.getKey(),
                e -> e.getValue().accept(visitor)));
        return new QueryPlan(expressionTreeNode, aggsMap);
    }

    public ExpressionTreeNode getQuery() {
        return query;
    }

    public Map<AggregationPath, ExpressionTreeNode> getAggregations() {
        return aggregations;
    }

}
