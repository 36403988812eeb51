/*
 * Walks the aggregation tree of a search request once, during construction. For each join query
 * found inside a filter or filters aggregation, it records a filter built from the enclosing
 * aggregation filters, keyed by the join's Dewey path. Each aggregation filter is rewritten
 * through one shared BaseQueryRewriter and stays on a stack while its sub-aggregations are
 * visited. Afterwards applyFilter looks a path up and, when a filter was recorded, makes it the
 * query of the given node's search request.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;

public class AggFilterRewriter implements SearchRequestVisitor {
    private final Map<DeweyPath, QueryBuilder> pathFilters;
    private final SearchRequest request;
    private final RequestContext requestContext;
    /**
     * Rewritten top-level query of the request, present only when AGG_PUSH_QUERY or all features
     * are enabled; when present it is added to every recorded filter.
     */
    private final Optional<QueryBuilder> pushedQuery;
    // Filters of the enclosing filter aggregations, innermost last
    private final Deque<QueryBuilder> filterStack;
    private final BaseQueryRewriter rewriter;

    public AggFilterRewriter(final SearchRequest request, final RequestContext requestContext) {
        this.pathFilters = new HashMap<>();
        this.rewriter = new BaseQueryRewriter();
        this.request = request;
        this.requestContext = requestContext;
        // request and rewriter must be assigned before this point because rewriteQuery reads both,
        // and filterStack must exist before the visit at the end of the constructor runs.
        if (requestContext.isFeatureEnabled(RequestContext.Feature.AGG_PUSH_QUERY) || requestContext.allFeaturesEnabled()) {
            pushedQuery = Optional.of(rewriteQuery(request.source().query()));
        } else {
            pushedQuery = Optional.empty();
        }
        this.filterStack = new ArrayDeque<>();
        visitSearchRequest(this.request);
    }

    private QueryBuilder rewriteQuery(final QueryBuilder queryBuilder) {
        var qb = rewriter.rewrite(queryBuilder, request.source().runtimeMappings());
        // The same rewriter serves every filter, so it is reset after each rewrite before it is
        // reused.
        rewriter.reset();
        return qb;
    }

    public boolean hasFilters() {
        return !pathFilters.isEmpty();
    }

    @Override
    public void visitSearchRequest(final SearchRequest request) {
        visitAggregations(request.source().aggregations());
    }

    @Override
    public void visitFilterAggregation(final FilterAggregationBuilder fab) {
        this.filterStack.add(rewriteQuery(fab.getFilter()));
        SearchRequestVisitor.super.visitFilterAggregation(fab);
        // Popping after the visit keeps the stack in step with the current nesting, so sibling
        // aggregations do not see this filter.
        this.filterStack.pollLast();
    }

    @Override
    public void visitFiltersAggregation(final FiltersAggregationBuilder filter) {
        // Each keyed bucket is visited with only its own clause on the stack. The shared
        // sub-aggregations are bounded by an OR of all keyed filters instead; for example, keys a
        // and b give should[a, b], with at least one clause required to match.
        var bq = new BoolQueryBuilder();
        bq.minimumShouldMatch(1);
        filter.filters().forEach(kf -> {
            var clause = rewriteQuery(kf.filter());
            this.filterStack.add(clause);
            visitKeyedFilter(kf);
            this.filterStack.pollLast();
            bq.should(clause);
        });
        // With an "other" bucket the sub-aggregations are not restricted to the keyed filters
        if (filter.otherBucket()) {
            filter.getSubAggregations().forEach(this::visitAggregation);
        } else {
            this.filterStack.add(bq);
            filter.getSubAggregations().forEach(this::visitAggregation);
            this.filterStack.pollLast();
        }
    }

    @Override
    public void visitJoinQuery(final JoinQueryBuilder queryBuilder) {
        // A join query is expected only below a filter or filters aggregation that has pushed at
        // least one entry.
        assert !this.filterStack.isEmpty();
        var rewrittenQuery = QueryBuilders.boolQuery();
        pushedQuery.ifPresent(rewrittenQuery::filter);
        // With AGG_PUSH_ANCESTORS, every enclosing filter is ANDed, outermost first; otherwise
        // only the innermost one is used. A later join at the same path replaces the earlier
        // entry.
        if (requestContext.isFeatureEnabled(RequestContext.Feature.AGG_PUSH_ANCESTORS) || requestContext.allFeaturesEnabled()) {
            this.filterStack.forEach(rewrittenQuery::filter);
        } else {
            rewrittenQuery.filter(this.filterStack.getLast());
        }
        pathFilters.put(queryBuilder.getPath(), rewrittenQuery);
    }

    public void applyFilter(final DeweyPath path, final DeweyPathNode node) {
        findFilter(path).ifPresent(filter -> {
            // The node's whole query is replaced, and the node's digest is then recomputed. Paths
            // with no recorded filter leave the node unchanged.
            node.getSearchRequest().source().query(filter);
            node.recomputeDigest();
        });
    }

    private Optional<QueryBuilder> findFilter(final DeweyPath path) {
        return Optional.ofNullable(pathFilters.get(path));
    }

}
