/*
 * Walks an Elasticsearch query tree and the filter queries inside aggregations as a visitor made
 * only of default methods. walkQuery chooses the walk method from the query's type, and each of
 * those methods calls walkQuery again on the child queries. Implementers override single methods,
 * such as walkJoinQuery, to act on or stop at a node. Query types with no branch here, and null
 * queries, are skipped without error, so their children are not visited.
 */
package io.siren.federate.core.planner.walk;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;

import io.siren.federate.core.support.NullStreamOutput;

/**
 * The query tree walker for {@link QueryBuilder query builders}.
 */
public interface QueryTreeWalker {

    /**
     * Walks the query tree and applies the {@link #walkQuery(QueryBuilder)} method to each {@link QueryBuilder query builders}
     * it finds.
     *
     * @param searchRequest the search request to traverse
     */
    default void walkSearchRequest(SearchRequest searchRequest) {
        // The source must be non-null; a null query or null aggregations are tolerated further
        // down.
        walkQuery(searchRequest.source().query());
        walkAggregations(searchRequest.source().aggregations());
    }

    default void walkAggregations(AggregatorFactories.Builder aggregations) {
        if (aggregations != null) {
            // Only top-level factories are listed here; nested ones are reached through
            // walkAggregation.
            aggregations.getAggregatorFactories().forEach(this::walkAggregation);
        }
    }

    default void walkAggregation(AggregationBuilder agg) {
        // Only filter and filters aggregations hold queries. Sub-aggregations are walked for every
        // aggregation type, so a filter nested under a terms aggregation is still reached.
        if (agg instanceof FiltersAggregationBuilder fab) {
            walkFiltersAggregation(fab);
        } else if (agg instanceof FilterAggregationBuilder filterAgg) {
            walkFilterAggregation(filterAgg);
        }
        if (agg.getSubAggregations() != null) {
            agg.getSubAggregations().forEach(this::walkAggregation);
        }
    }

    default void walkFiltersAggregation(FiltersAggregationBuilder filter) {
        // Each keyed filter of a filters aggregation is walked as its own query.
        filter.filters().forEach(kf -> {
            walkQuery(kf.filter());
        });
    }

    default void walkFilterAggregation(FilterAggregationBuilder filter) {
        walkQuery(filter.getFilter());
    }

    /**
     * Walks a {@link QueryBuilder} recursively, dispatching on the type of the query.
     * @param queryBuilder the query builder
     */
    default void walkQuery(QueryBuilder queryBuilder) {
        // instanceof is false for null, so a null query falls to the name checks, which test for
        // null before calling getName().
        if (queryBuilder instanceof BoolQueryBuilder) {
            walkBoolQuery((BoolQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder) {
            walkConstantScoreQuery((ConstantScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DisMaxQueryBuilder) {
            walkDisMaxQuery((DisMaxQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            walkFunctionScoreQuery((FunctionScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ScriptScoreQueryBuilder) {
            walkScriptScoreQuery((ScriptScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            walkBoostingQuery((BoostingQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            walkJoinQuery((JoinQueryBuilder) queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_parent")) {
            walkParentOrChildQuery(queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_child")) {
            walkParentOrChildQuery(queryBuilder);
        }
    }

    default void walkConstantScoreQuery(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        this.walkQuery(constantScoreQueryBuilder.innerQuery());
    }

    default void walkDisMaxQuery(DisMaxQueryBuilder disMaxQueryBuilder) {
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            this.walkQuery(innerQuery);
        }
    }

    default void walkFunctionScoreQuery(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        this.walkQuery(functionScoreQueryBuilder.query());
        // The main query is walked first, then the filter of each filter function in array order.
        FunctionScoreQueryBuilder.FilterFunctionBuilder[] filters = functionScoreQueryBuilder.filterFunctionBuilders();
        if (filters != null && filters.length > 0) {
            for (int i = 0; i < filters.length; i++) {
                this.walkQuery(filters[i].getFilter());
            }
        }
    }

    default void walkScriptScoreQuery(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        this.walkQuery(scriptScoreQueryBuilder.query());
    }

    default void walkBoostingQuery(BoostingQueryBuilder boostingQueryBuilder) {
        this.walkQuery(boostingQueryBuilder.positiveQuery());
        this.walkQuery(boostingQueryBuilder.negativeQuery());
    }

    /**
     * Clauses are visited in the order must, must_not, should, filter.
     */
    default void walkBoolQuery(BoolQueryBuilder boolQueryBuilder) {
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            this.walkQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            this.walkQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            this.walkQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            this.walkQuery(clause);
        }
    }

    default void walkJoinQuery(JoinQueryBuilder joinQueryBuilder) {
        // Only the query of the join's nested search request is walked, not that request's
        // aggregations.
        this.walkQuery(joinQueryBuilder.getSearchRequest().source().query());
    }

    default void walkParentOrChildQuery(QueryBuilder hasParentQueryOrChildQueryBuilder) {
        try {
            // The builder is serialized into a stream that drops its bytes but intercepts named
            // writeables, so each nested query written during serialization is walked. The cast
            // requires every named writeable these builders write to be a QueryBuilder.
            hasParentQueryOrChildQueryBuilder.writeTo(new NullStreamOutput() {
                @Override
                public void writeNamedWriteable(NamedWriteable namedWriteable) {
                    QueryTreeWalker.this.walkQuery((QueryBuilder) namedWriteable);
                }
            });
        } catch (IOException e) {
            // The checked IOException from writeTo is wrapped because the walk methods declare no
            // checked exceptions.
            throw new ElasticsearchException("An I/O exception occurred while trying to intercept a call during the serialization.", e);
        }
    }
}
