package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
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

import io.siren.federate.core.planner.physical.TableSearchScan;

/**
 * Collects, for each join found in the aggregations of a SearchRequest, the filters that apply to it
 */
public class AggregationQueryRewriter implements QueryTreeVisitor {

    /**
     * Keyed by the join's path. A second join with the same path overwrites the earlier filter.
     */
    private final Map<DeweyPath, QueryBuilder> filtersByPath = new HashMap<>();
    private final SearchRequest request;
    private final RequestContext requestContext;
    private final Optional<QueryBuilder> topFilter;
    private final Deque<QueryBuilder> filterStack;
    private final QueryRewriter rewriter = new QueryRewriter();

    /**
     * Collect the per-join filters of a SearchRequest
     */
    public AggregationQueryRewriter(SearchRequest request, RequestContext requestContext) {
        this.request = request;
        this.requestContext = requestContext;
        // The request's main query is applied to every join only when this feature is on or agg
        // push is disabled.
        if (requestContext.hasFeature(RequestContext.Feature.AGG_PUSH_QUERY) || requestContext.isAggPushDisabled()) {
            this.topFilter = Optional.of(rewrite(request.source().query()));
        } else {
            this.topFilter = Optional.empty();
        }
        this.filterStack = new ArrayDeque<>();
        // Visits eagerly, so filtersByPath is complete once the constructor returns. filterStack
        // must already be set, because the visit uses it.
        visitSearchRequest(this.request);
    }

    private QueryBuilder rewrite(QueryBuilder queryBuilder) {
        QueryBuilder qb = rewriter.rewriteQuery(queryBuilder, request.source().runtimeMappings());
        // Reset after every use so state from one rewritten query does not leak into the next.
        rewriter.reset();
        return qb;
    }
    
    public boolean hasPathFilters() {
        return !filtersByPath.isEmpty();
    }

    @Override
    public void visitSearchRequest(SearchRequest request) {
        visitAggregatorFactories(request.source().aggregations());
    }

    @Override
    public void visitFilterAggregation(FilterAggregationBuilder fab) {
        filterStack.add(rewrite(fab.getFilter()));
        QueryTreeVisitor.super.visitFilterAggregation(fab);
        // Paired with the add above; the tail of the deque is the innermost filter.
        filterStack.pollLast();
    }

    @Override
    public void visitFiltersAggregation(FiltersAggregationBuilder filter) {
        BoolQueryBuilder bq = new BoolQueryBuilder();
        // A document matches this disjunction if it matches at least one keyed filter.
        bq.minimumShouldMatch(1);
        filter.filters().forEach(kf -> {
            QueryBuilder clause = rewrite(kf.filter());
            // Add this clause to the filter stack so any nested joins have it in scope (this represents
            // the branch of a query that this clause is applied to)
            filterStack.add(clause);
            visitKeyedFilter(kf);
            filterStack.pollLast();
            bq.should(clause);
        });
        // With an other bucket, sub-aggregations also see documents matching none of the filters,
        // so the disjunction would narrow them too much.
        if (filter.otherBucket()) {
            // Visit the sub-aggregations without adding the combined clauses to the stack
            filter.getSubAggregations().forEach(this::visitAggregation);
        } else {
            // Sub-aggregations see the disjunction of all filter clauses
            filterStack.add(bq);
            filter.getSubAggregations().forEach(this::visitAggregation);
            filterStack.pollLast();
        }
    }

    @Override
    public void visitJoinQuery(JoinQueryBuilder queryBuilder) {

        // Joins are expected only under a filter or filters aggregation. With assertions off and
        // an empty stack, getLast below throws NoSuchElementException.
        assert (filterStack.isEmpty() == false);

        BoolQueryBuilder rewrittenQuery = QueryBuilders.boolQuery();
        this.topFilter.ifPresent(rewrittenQuery::filter);
        if (requestContext.hasFeature(RequestContext.Feature.AGG_PUSH_ANCESTORS) || requestContext.isAggPushDisabled()) {
            // add each filter on the stack to the query
            filterStack.forEach(rewrittenQuery::filter);
        } else {
            // add just the filter immediately above this join
            rewrittenQuery.filter(filterStack.getLast());
        }
        filtersByPath.put(queryBuilder.getDeweyPath(), rewrittenQuery);

    }

    /**
     * Replaces the node's whole query with the collected filter. Does nothing when no join was
     * recorded at this path.
     */
    public void applyPathFilter(DeweyPath path, TableSearchScan node) {
        pathFilter(path).ifPresent(filter -> {
            node.getSearchRequest().source().query(filter);
            // The query changed, so the node's digest must be recomputed
            node.recomputeDigest();
        });
    }

    private Optional<QueryBuilder> pathFilter(DeweyPath path) {
        return Optional.ofNullable(filtersByPath.get(path));
    }


}
