/*
 * Walks Elasticsearch query and aggregation builders through default methods, so an implementer
 * overrides only the hooks it needs. Aggregations are reached through visitAggregations, which
 * descends recursively through sub-aggregations. Only filter and filters aggregations carry
 * queries, and those go to visitQuery. visitQuery dispatches on the concrete builder type to a
 * typed hook. The compound hooks (bool, boosting, constant_score, dis_max, function_score, nested,
 * script_score) call visitQuery again on their inner queries, while the other hooks do nothing.
 * Overriding a compound hook without calling visitQuery on its children stops descent at that
 * node. A null query or an unrecognised builder type throws IllegalArgumentException.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.index.query.AlternateIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.CachedJoinQueryBuilder;
import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.CombinedFieldsQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.DistanceFeatureQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.FuzzyQueryBuilder;
import org.elasticsearch.index.query.GeoBoundingBoxQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.GeoPolygonQueryBuilder;
import org.elasticsearch.index.query.GeoShapeQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.IntervalQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchBoolPrefixQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.MatchPhrasePrefixQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MoreLikeThisQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.RegexpQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.SimpleQueryStringBuilder;
import org.elasticsearch.index.query.SpanQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.TermsSetQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

public interface QueryVisitor {
    default void visitAggregations(final AggregatorFactories.Builder aggregations) {
        // A request without aggregations passes null here, and nothing is visited.
        if (aggregations != null) {
            aggregations.getAggregatorFactories().forEach(this::visitAggregation);
        }
    }
    
    /**
     * Filter and filters aggregations visit their own sub-aggregations inside their hooks. Every
     * other aggregation type only forwards to its sub-aggregations, because it holds no query to
     * visit.
     */
    default void visitAggregation(final AggregationBuilder agg) {
        if (agg instanceof FiltersAggregationBuilder fab) {
            visitFiltersAggregation(fab);
        } else if (agg instanceof FilterAggregationBuilder fab) {
            visitFilterAggregation(fab);
        } else {
            agg.getSubAggregations().forEach(this::visitAggregation);
        }
    }

    default void visitFiltersAggregation(final FiltersAggregationBuilder filter) {
        // Each keyed filter's query is visited before any sub-aggregation, so an override of
        // visitKeyedFilter sees all filters of this aggregation first.
        filter.filters().forEach(this::visitKeyedFilter);
        filter.getSubAggregations().forEach(this::visitAggregation);
    }

    /**
     * The filter query comes before the sub-aggregations. An override that skips the final line
     * also stops the walk below this aggregation.
     */
    default void visitFilterAggregation(final FilterAggregationBuilder filter) {
        visitQuery(filter.getFilter());
        filter.getSubAggregations().forEach(this::visitAggregation);
    }
    
    default void visitKeyedFilter(final FiltersAggregator.KeyedFilter filter) {
        visitQuery(filter.filter());
    }
    
    default void visitQuery(final QueryBuilder queryBuilder) {
        // Null is rejected rather than skipped, so every path that reaches here must supply a
        // query, including inner queries of compound builders.
        if (queryBuilder == null) {
            throw new IllegalArgumentException("Unable to visit a null QueryBuilder");
        }
        // The first matching branch wins, so a builder that is an instance of several listed types
        // is sent only to the earliest one.
        if (queryBuilder instanceof BoolQueryBuilder q) {
            visitBoolQuery(q);
        } else if (queryBuilder instanceof BoostingQueryBuilder q) {
            visitBoostingQuery(q);
        } else if (queryBuilder instanceof CombinedFieldsQueryBuilder q) {
            visitCombinedFieldsQuery(q);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder q) {
            visitConstantScoreQuery(q);
        } else if (queryBuilder instanceof DisMaxQueryBuilder q) {
            visitDisMaxQuery(q);
        } else if (queryBuilder instanceof DistanceFeatureQueryBuilder q) {
            visitDistanceFeatureQuery(q);
        } else if (queryBuilder instanceof ExistsQueryBuilder q) {
            visitExistsQuery(q);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder q) {
            visitFunctionScoreQuery(q);
        } else if (queryBuilder instanceof FuzzyQueryBuilder q) {
            visitFuzzyQuery(q);
        } else if (queryBuilder instanceof GeoBoundingBoxQueryBuilder q) {
            visitGeoBoundingBoxQuery(q);
        } else if (queryBuilder instanceof GeoDistanceQueryBuilder q) {
            visitGeoDistanceQuery(q);
        } else if (queryBuilder instanceof GeoShapeQueryBuilder q) {
            visitGeoShapeQuery(q);
        } else if (queryBuilder.getName().equals("has_parent")) {
            visitHasParentQuery(queryBuilder);
        } else if (queryBuilder.getName().equals("has_child")) {
            visitHasChildQuery(queryBuilder);
        } else if (queryBuilder instanceof IdsQueryBuilder q) {
            visitIdsQuery(q);
        } else if (queryBuilder instanceof IntervalQueryBuilder q) {
            visitIntervalQuery(q);
        } else if (queryBuilder instanceof MatchAllQueryBuilder q) {
            visitMatchAllQuery(q);
        } else if (queryBuilder instanceof MatchBoolPrefixQueryBuilder q) {
            visitMatchBoolPrefixQuery(q);
        } else if (queryBuilder instanceof MatchNoneQueryBuilder q) {
            visitMatchNoneQuery(q);
        } else if (queryBuilder instanceof MatchPhrasePrefixQueryBuilder q) {
            visitMatchPhrasePrefixQuery(q);
        } else if (queryBuilder instanceof MatchPhraseQueryBuilder q) {
            visitMatchPhraseQuery(q);
        } else if (queryBuilder instanceof MatchQueryBuilder q) {
            visitMatchQuery(q);
        } else if (queryBuilder instanceof MoreLikeThisQueryBuilder q) {
            visitMoreLikeThisQuery(q);
        } else if (queryBuilder instanceof MultiMatchQueryBuilder q) { 
            visitMultiMatchQuery(q);
        } else if (queryBuilder instanceof NestedQueryBuilder q) {
            visitNestedQuery(q);
        } else if (queryBuilder instanceof PointInTimeCacheQueryBuilder q) {
            visitPointInTimeCacheQuery(q);
        } else if (queryBuilder instanceof PrefixQueryBuilder q) {
            visitPrefixQuery(q);
        } else if (queryBuilder instanceof QueryStringQueryBuilder q) {
            visitQueryStringQuery(q);
        } else if (queryBuilder instanceof RangeQueryBuilder q) {
            visitRangeQuery(q);
        } else if (queryBuilder instanceof RegexpQueryBuilder q) {
            visitRegexpQuery(q);
        } else if (queryBuilder instanceof ScriptQueryBuilder q) {
            visitScriptQuery(q);
        } else if (queryBuilder instanceof ScriptScoreQueryBuilder q) {
            visitScriptScoreQuery(q);
        } else if (queryBuilder instanceof SimpleQueryStringBuilder q) {
            visitSimpleQueryString(q);
        } else if (queryBuilder instanceof SpanQueryBuilder q) {
            visitSpanQuery(q);
        } else if (queryBuilder instanceof TermQueryBuilder q) {
            visitTermQuery(q);
        } else if (queryBuilder instanceof TermsQueryBuilder q) {
            visitTermsQuery(q);
        } else if (queryBuilder instanceof TermsSetQueryBuilder q) {
            visitTermsSetQuery(q);
        } else if (queryBuilder instanceof WildcardQueryBuilder q) {
            visitWildcardQuery(q);
        } else if (queryBuilder instanceof WrapperQueryBuilder q) {
            visitWrapperQuery(q);
        } else if (queryBuilder instanceof JoinQueryBuilder q) {
            visitJoinQuery(q);
        } else if (queryBuilder instanceof DataQueryBuilder<?> q) {
            visitDataQuery(q);
        } else if (queryBuilder instanceof CachedJoinQueryBuilder q) {
            visitCachedJoinQuery(q);
        } else if (queryBuilder instanceof GeoPolygonQueryBuilder q) {
            visitGeoPolygonQuery(q);
        } else {
            // A builder type not listed here, such as one from another plugin, ends the whole
            // walk. Supporting it needs a new branch and hook.
            throw new IllegalArgumentException("Unknown query builder: " + queryBuilder.getClass());
        }
    }

    /**
     * All four clause lists are visited in the order must, mustNot, should, filter. The hook
     * receives only the clause itself, so a visitor cannot tell which occurrence a clause came
     * from.
     */
    default void visitBoolQuery(final BoolQueryBuilder boolQueryBuilder) {
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visitQuery(clause);
        }
    }

    default void visitBoostingQuery(final BoostingQueryBuilder boostingQueryBuilder) {
        // The positive query is visited before the negative one.
        visitQuery(boostingQueryBuilder.positiveQuery());
        visitQuery(boostingQueryBuilder.negativeQuery());
    }

    /**
     * No inner query is walked here, so this is a leaf; the same holds for every empty hook below.
     */
    default void visitCombinedFieldsQuery(final CombinedFieldsQueryBuilder combinedFieldsQueryBuilder) {
    }

    default void visitConstantScoreQuery(final ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        visitQuery(constantScoreQueryBuilder.innerQuery());
    }

    /**
     * Every inner query is visited in the order the builder returns them.
     */
    default void visitDisMaxQuery(final DisMaxQueryBuilder disMaxQueryBuilder) {
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            visitQuery(innerQuery);
        }
    }

    default void visitDistanceFeatureQuery(final DistanceFeatureQueryBuilder distanceFeatureQueryBuilder) {
    }

    default void visitExistsQuery(final ExistsQueryBuilder existsQueryBuilder) {
    }

    default void visitFunctionScoreQuery(final FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        // The main query comes first, then the filter of each filter function in array order. A
        // null or empty array visits no filters. Each filter goes through visitQuery, so a null
        // filter would throw.
        visitQuery(functionScoreQueryBuilder.query());
        final FunctionScoreQueryBuilder.FilterFunctionBuilder[] filters = functionScoreQueryBuilder.filterFunctionBuilders();
        if (filters != null && filters.length > 0) {
            for (int i = 0; i < filters.length; i++) {
                visitQuery(filters[i].getFilter());
            }
        }
    }

    default void visitFuzzyQuery(final FuzzyQueryBuilder fuzzyQueryBuilder) {
    }

    default void visitGeoBoundingBoxQuery(final GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder) {
    }

    default void visitGeoDistanceQuery(final GeoDistanceQueryBuilder geoDistanceQueryBuilder) {
    }

    default void visitGeoShapeQuery(final GeoShapeQueryBuilder geoShapeQueryBuilder) {
    }

    /**
     * has_child and has_parent arrive untyped because they are matched by name; an override must
     * cast if it needs their fields.
     */
    default void visitHasChildQuery(final QueryBuilder hasChildQueryBuilder) {
    }

    default void visitHasParentQuery(final QueryBuilder hasParentQueryBuilder) {
    }

    default void visitIdsQuery(final IdsQueryBuilder idsQueryBuilder) {
    }

    default void visitIntervalQuery(final IntervalQueryBuilder intervalQueryBuilder) {
    }

    default void visitMatchAllQuery(final MatchAllQueryBuilder matchAllQueryBuilder) {
    }

    default void visitMatchBoolPrefixQuery(final MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder) {
    }

    default void visitMatchNoneQuery(final MatchNoneQueryBuilder matchNoneQueryBuilder) {
    }

    default void visitMatchPhrasePrefixQuery(final MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder) {
    }

    default void visitMatchPhraseQuery(final MatchPhraseQueryBuilder matchPhraseQueryBuilder) {
    }

    /**
     * Match-family leaves each get their own hook, so a visitor can treat, for example,
     * match_phrase differently from match without type checks.
     */
    default void visitMatchQuery(final MatchQueryBuilder matchQueryBuilder) {
    }

    default void visitMoreLikeThisQuery(final MoreLikeThisQueryBuilder moreLikeThisQueryBuilder) {
    }

    default void visitMultiMatchQuery(final MultiMatchQueryBuilder multiMatchQueryBuilder) {
    }

    /**
     * Only the nested query's inner query is walked; its path is not inspected by default.
     */
    default void visitNestedQuery(final NestedQueryBuilder nestedQueryBuilder) {
        visitQuery(nestedQueryBuilder.query());
    }

    /**
     * Reached before the data-query branch in visitQuery, so this hook is a leaf with no inner
     * query walked.
     */
    default void visitPointInTimeCacheQuery(final PointInTimeCacheQueryBuilder pointInTimeCacheQueryBuilder) {
    }

    default void visitPrefixQuery(final PrefixQueryBuilder prefixQueryBuilder) {
    }

    default void visitQueryStringQuery(final QueryStringQueryBuilder queryStringQueryBuilder) {
    }

    default void visitRangeQuery(final RangeQueryBuilder rangeQueryBuilder) {
    }

    default void visitRegexpQuery(final RegexpQueryBuilder regexpQueryBuilder) {
    }

    default void visitScriptQuery(final ScriptQueryBuilder scriptQueryBuilder) {
    }

    /**
     * Only the wrapped query is walked; the script itself is not inspected.
     */
    default void visitScriptScoreQuery(final ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        visitQuery(scriptScoreQueryBuilder.query());
    }

    default void visitSimpleQueryString(final SimpleQueryStringBuilder simpleQueryStringBuilder) {
    }

    /**
     * All span queries share this single hook, and none of their inner span clauses are walked by
     * default.
     */
    default void visitSpanQuery(final SpanQueryBuilder spanQueryBuilder) {
    }

    default void visitTermQuery(final TermQueryBuilder termQueryBuilder) {
    }

    default void visitTermsQuery(final TermsQueryBuilder termsQueryBuilder) {
    }

    default void visitTermsSetQuery(final TermsSetQueryBuilder termsSetQueryBuilder) {
    }

    default void visitWildcardQuery(final WildcardQueryBuilder wildcardQueryBuilder) {
    }

    /**
     * The wrapped source is not parsed here, so any queries it contains are never visited by
     * default.
     */
    default void visitWrapperQuery(final WrapperQueryBuilder wrapperQueryBuilder) {
    }

    default void visitGeoPolygonQuery(final GeoPolygonQueryBuilder geoPolygonQueryBuilder) {
    }

    // Visits for the plugin's own query builders
    default void visitDataQuery(final DataQueryBuilder<?> queryBuilder) {
        // Each known subtype goes to its own hook, and any other subtype throws. A new
        // DataQueryBuilder subtype therefore needs a case here as well as a hook.
        switch (queryBuilder) {
        case DocIdsQueryBuilder q -> visitDocIdsQuery(q);
        case HashSemiJoinQueryBuilder q -> visitHashSemiJoinQuery(q);
        case IndexJoinQueryBuilder q -> visitIndexJoinQuery(q);
        case AlternateIndexJoinQueryBuilder q -> visitAlternateIndexJoinQuery(q);
        default -> throw new IllegalArgumentException("Unknown data query: " + queryBuilder.getClass());
        }
    }

    /**
     * Join and cached-join builders are leaves by default: this interface never walks their inner
     * queries, so a visitor that must reach them has to override these hooks.
     */
    default void visitJoinQuery(final JoinQueryBuilder joinQueryBuilder) {
    }

    default void visitCachedJoinQuery(final CachedJoinQueryBuilder cachedJoinQueryBuilder) {
    }

    /**
     * Each data-query subtype hook is empty, so dispatch through visitDataQuery ends here unless a
     * visitor overrides it.
     */
    default void visitDocIdsQuery(final DocIdsQueryBuilder docIdsQueryBuilder) {
    }

    default void visitIndexJoinQuery(final IndexJoinQueryBuilder indexJoinQueryBuilder) {
    }

    default void visitAlternateIndexJoinQuery(final AlternateIndexJoinQueryBuilder indexJoinQueryBuilder) {
    }

    default void visitHashSemiJoinQuery(final HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
    }
    
    /**
     * visitQuery never calls this hook, so it is reached only if an implementation calls it
     * itself.
     */
    default void visitFilterFunction(final FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder) {
    }
}
