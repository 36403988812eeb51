/*
 * Walks an Elasticsearch query tree, including queries placed inside filter and filters
 * aggregations, through default methods that an implementor overrides for the query types it cares
 * about. Aggregations enter at visitAggregatorFactories and recurse through their
 * sub-aggregations, and every filter query found there goes to visitQuery. visitQuery dispatches
 * on the builder's runtime type to a per-type method. The compound types (bool, boosting,
 * constant_score, dis_max, function_score, nested, script_score) call back into visitQuery for
 * their inner queries, so an override that does not call the default stops descent below that
 * node. Leaf types, has_child, has_parent and the join, cached and data builders do nothing by
 * default, and data builders are split once more by visitDataQuery.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.CachedQueryBuilder;
import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PassThroughQueryBuilder;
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
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

/**
 * Visitor for traversing the query tree, including queries nested in filter aggregations.
 */
public interface QueryTreeVisitor {

    default void visitAggregatorFactories(final AggregatorFactories.Builder aggregations) {
        // A null builder means there are no aggregations, so the call does nothing. Only the
        // builders returned by getAggregatorFactories are walked, in their iteration order.
        if (aggregations != null) {
            aggregations.getAggregatorFactories().forEach(this::visitAggregation);
        }
    }

    default void visitAggregation(final AggregationBuilder agg) {
        // The filters type is tested before the filter type, and each of them handles its own
        // sub-aggregations.
        if (agg instanceof FiltersAggregationBuilder fab) {
            visitFiltersAggregation(fab);
        } else if (agg instanceof FilterAggregationBuilder fab) {
            visitFilterAggregation(fab);
        } else {
            // Other aggregation types carry no query of their own, so only their sub-aggregations
            // are followed. This is why a filter aggregation nested under a terms or
            // date_histogram aggregation at any depth is still reached.
            agg.getSubAggregations().forEach(this::visitAggregation);
        }
    }

    default void visitFiltersAggregation(FiltersAggregationBuilder filter) {
        // Every keyed filter is visited before any sub-aggregation, so this aggregation's queries
        // are seen before the queries nested beneath it.
        filter.filters().forEach(this::visitKeyedFilter);
        filter.getSubAggregations().forEach(this::visitAggregation);
    }

    default void visitFilterAggregation(FilterAggregationBuilder filter) {
        // The filter query is visited before the sub-aggregations. A null filter would reach
        // visitQuery and end the walk with an exception.
        visitQuery(filter.getFilter());
        filter.getSubAggregations().forEach(this::visitAggregation);
    }

    default void visitKeyedFilter(FiltersAggregator.KeyedFilter filter) {
        // Kept as its own hook so that an override can act on a keyed filter as a whole, not just
        // its query.
        visitQuery(filter.filter());
    }

    /**
     * Dispatch takes the first matching branch in this order, so a builder that is an instance of
     * two listed types goes to the earlier one. A null at any depth fails the whole traversal
     * instead of being skipped. This is why PlanNodeImpl.ensureQuery fills in match_all for an
     * empty request, for the planner and for the connector's VirtualIndexRewriter alike.
     */
    default void visitQuery(QueryBuilder queryBuilder) {
        // Null is rejected first, so none of the branches below receives it and the getName calls
        // further down cannot fail on a null builder.
        if (queryBuilder == null) {
            throw new IllegalArgumentException("Unable to visit a null QueryBuilder");
        } else if (queryBuilder instanceof BoolQueryBuilder q) {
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
        } else if (queryBuilder instanceof CachedQueryBuilder q) {
            visitCachedJoinQuery(q);
        } else {
            // Any type without a branch, whether from Elasticsearch or a plugin, fails the walk
            // instead of being skipped. Supporting a new query type therefore needs a branch here
            // and a matching visit method.
            throw new IllegalArgumentException("Unknown query builder: " + queryBuilder.getClass());
        }
    }

    /*
      Base query types providing compound semantics
      BoolQueryBuilder
      BoostingQueryBuilder
      ConstantScoreQueryBuilder
      DisMaxQueryBuilder
      FunctionScoreQueryBuilder
     */
    default void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {
        // Clauses are visited grouped by occurrence: every must clause, then must_not, then
        // should, then filter, keeping list order within each group. An empty bool visits nothing.
        // must_not clauses reach visitQuery exactly like the others, so an override cannot tell a
        // negated clause apart from this call alone.
        for (final QueryBuilder clause : boolQueryBuilder.must()) {
            visitQuery(clause);
        }
        for (final QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visitQuery(clause);
        }
        for (final QueryBuilder clause : boolQueryBuilder.should()) {
            visitQuery(clause);
        }
        for (final QueryBuilder clause : boolQueryBuilder.filter()) {
            visitQuery(clause);
        }
    }

    default void visitBoostingQuery(BoostingQueryBuilder boostingQueryBuilder) {
        // The positive query is visited first, then the negative one, and both are walked even
        // though the negative query only lowers scores. A null on either side throws in
        // visitQuery.
        visitQuery(boostingQueryBuilder.positiveQuery());
        visitQuery(boostingQueryBuilder.negativeQuery());
    }

    default void visitCombinedFieldsQuery(CombinedFieldsQueryBuilder combinedFieldsQueryBuilder) {
        // No query builders
    }

    default void visitConstantScoreQuery(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        // The single wrapped query is descended like any other query, even though constant_score
        // ignores its score.
        visitQuery(constantScoreQueryBuilder.innerQuery());
    }

    default void visitDisMaxQuery(DisMaxQueryBuilder disMaxQueryBuilder) {
        // Each inner query is visited in list order, and an empty list visits nothing.
        for (final QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            visitQuery(innerQuery);
        }
    }

    default void visitDistanceFeatureQuery(DistanceFeatureQueryBuilder distanceFeatureQueryBuilder) {
        // No query builders
    }

    default void visitExistsQuery(ExistsQueryBuilder existsQueryBuilder) {
        // No query builders
    }

    default void visitFunctionScoreQuery(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        // The main query comes first, then the filter of each scoring function in array order. For
        // example, a function_score with two functions makes three visitQuery calls. The null and
        // length checks guard only the array; each filter still goes through visitQuery and its
        // null check.
        visitQuery(functionScoreQueryBuilder.query());
        final FunctionScoreQueryBuilder.FilterFunctionBuilder[] filters = functionScoreQueryBuilder.filterFunctionBuilders();
        if (filters != null && filters.length > 0) {
            for (int i = 0; i < filters.length; i++) {
                visitQuery(filters[i].getFilter());
            }
        }
    }

    default void visitFuzzyQuery(FuzzyQueryBuilder fuzzyQueryBuilder) {
        // No query builders
    }

    default void visitGeoBoundingBoxQuery(GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder) {
        // No query builders
    }

    default void visitGeoDistanceQuery(GeoDistanceQueryBuilder geoDistanceQueryBuilder) {
        // No query builders
    }

    default void visitGeoShapeQuery(GeoShapeQueryBuilder geoShapeQueryBuilder) {
        // No query builders
    }

    /**
     * The inner query of has_child, like that of has_parent below, never reaches visitQuery, so
     * overrides that collect or rewrite queries do not see it.
     */
    default void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
        // Not traversed
    }

    default void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
        // Not traversed
    }

    default void visitIdsQuery(IdsQueryBuilder idsQueryBuilder) {
        // No query builders
    }

    default void visitIntervalQuery(IntervalQueryBuilder intervalQueryBuilder) {
        // No query builders
    }

    default void visitMatchAllQuery(MatchAllQueryBuilder matchAllQueryBuilder) {
        // No query builders
    }

    default void visitMatchBoolPrefixQuery(MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder) {
        // No query builders
    }

    default void visitMatchNoneQuery(MatchNoneQueryBuilder matchNoneQueryBuilder) {
        // No query builders
    }

    default void visitMatchPhrasePrefixQuery(MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder) {
        // No query builders
    }

    default void visitMatchPhraseQuery(MatchPhraseQueryBuilder matchPhraseQueryBuilder) {
        // No query builders
    }

    default void visitMatchQuery(MatchQueryBuilder matchQueryBuilder) {
        // No query builders
    }

    default void visitMoreLikeThisQuery(MoreLikeThisQueryBuilder moreLikeThisQueryBuilder) {
        // No query builders
    }

    default void visitMultiMatchQuery(MultiMatchQueryBuilder multiMatchQueryBuilder) {
        // No query builders
    }

    default void visitNestedQuery(NestedQueryBuilder nestedQueryBuilder) {
        // The query under the nested path is visited the same way as a top-level query, and the
        // path itself is not reported.
        visitQuery(nestedQueryBuilder.query());
    }

    /**
     * Treated as a leaf by default; an override is needed to act on this builder.
     */
    default void visitPointInTimeCacheQuery(PointInTimeCacheQueryBuilder pointInTimeCacheQueryBuilder) {
        // No query builders
    }

    default void visitPrefixQuery(PrefixQueryBuilder prefixQueryBuilder) {
        // No query builders
    }

    default void visitQueryStringQuery(QueryStringQueryBuilder queryStringQueryBuilder) {
        // No query builders
    }

    default void visitRangeQuery(RangeQueryBuilder rangeQueryBuilder) {
        // No query builders
    }

    default void visitRegexpQuery(RegexpQueryBuilder regexpQueryBuilder) {
        // No query builders
    }

    default void visitScriptQuery(ScriptQueryBuilder scriptQueryBuilder) {
        // No query builders
    }

    default void visitScriptScoreQuery(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        // Only the wrapped query is descended; the scoring script holds no query builder.
        visitQuery(scriptScoreQueryBuilder.query());
    }

    default void visitSimpleQueryString(SimpleQueryStringBuilder simpleQueryStringBuilder) {
        // No query builders
    }

    /**
     * SpanQueryBuilder is matched as one type, so every span query stops here, including span
     * types that hold other span queries.
     */
    default void visitSpanQuery(SpanQueryBuilder spanQueryBuilder) {
        // No query builders
    }

    default void visitTermQuery(TermQueryBuilder termQueryBuilder) {
        // No query builders
    }

    default void visitTermsQuery(TermsQueryBuilder termsQueryBuilder) {
        // No query builders
    }

    default void visitTermsSetQuery(TermsSetQueryBuilder termsSetQueryBuilder) {
        // No query builders
    }

    default void visitWildcardQuery(WildcardQueryBuilder wildcardQueryBuilder) {
        // No query builders
    }

    /**
     * The wrapped query is held as unparsed source, so nothing inside it is visited unless an
     * override parses it.
     */
    default void visitWrapperQuery(WrapperQueryBuilder wrapperQueryBuilder) {
        // No query builders
    }

    default void visitDataQuery(DataQueryBuilder<?> queryBuilder) {
        // Cases are tried from top to bottom, so a builder matching two listed classes takes the
        // first. PassThroughQueryBuilder is routed to visitIndexJoinWithQuery. Any other
        // DataQueryBuilder subtype fails just like an unknown type in visitQuery.
        switch (queryBuilder) {
            case DocIdsQueryBuilder q -> visitDocIdsQuery(q);
            case HashSemiJoinQueryBuilder q -> visitHashSemiJoinQuery(q);
            case IndexJoinQueryBuilder q -> visitIndexJoinQuery(q);
            case PassThroughQueryBuilder q -> visitIndexJoinWithQuery(q);
            case DataTermsQueryBuilder q -> visitDataTermsQuery(q);
            default -> throw new IllegalArgumentException("Unknown data query: " + queryBuilder.getClass());
        }
    }

    /**
     * Join builders are leaves by default, and the walk does not go into whatever they reference.
     */
    default void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
        // No query builders
    }

    /**
     * Cached builders are leaves by default, so any query they hold is not passed to visitQuery.
     */
    default void visitCachedJoinQuery(CachedQueryBuilder cachedJoinQueryBuilder) {
        // No query builders
    }

    default void visitDocIdsQuery(DocIdsQueryBuilder docIdsQueryBuilder) {
        // No query builders
    }

    default void visitIndexJoinQuery(IndexJoinQueryBuilder indexJoinQueryBuilder) {
        // No query builders
    }

    default void visitIndexJoinWithQuery(PassThroughQueryBuilder indexJoinQueryBuilder) {
        // No query builders
    }

    default void visitHashSemiJoinQuery(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
        // No query builders
    }

    default void visitDataTermsQuery(DataTermsQueryBuilder dataTermsQueryBuilder) {
        // No query builders
    }


    /* Base building block hierarchy */

    default void visitFilterFunction(FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder) {
        // No function builders
    }
}
