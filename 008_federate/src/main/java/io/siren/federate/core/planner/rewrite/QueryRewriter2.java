/*
 * Walks an Elasticsearch query tree and rebuilds it so that implementations can replace chosen
 * query types, and applies the same rewriting to the filters inside filter and filters
 * aggregations. rewriteQuery is the single dispatcher: it picks a per-type hook by runtime class
 * or query name. Compound hooks send each child back through rewriteQuery and then build a fresh
 * container around the results, while the default leaf hooks hand back the input instance. Every
 * call passes the same runtimeMappings map down the tree; nothing here reads it, so it only
 * reaches overriding hooks. Aggregation rewriting copies the aggregation tree and rebuilds only
 * those filter aggregations whose queries hold a join, as reported by JoinQueryDetector.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PassThroughQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.xcontent.XContentHelper;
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
import org.elasticsearch.index.query.InnerHitBuilder;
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
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Every method here is default, static or private, so a class that implements it with no overrides
 * rebuilds compound queries as new builders with rewritten children and copied settings, and
 * returns leaf queries as the very same instances.
 */
@Deprecated
public interface QueryRewriter2 {

    /**
     * Top level entry point for rewriting a query.
     * @param queryBuilder the query to rewrite
     * @return a rewritten query
     */
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    default QueryBuilder rewriteQuery(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        // Branches are tested top to bottom and the first match wins, so an instance of a class
        // that extends a type tested earlier is routed to the earlier hook. A null query fails
        // every instanceof test and is skipped by the two name checks, so it falls through and is
        // returned as null.
        if (queryBuilder instanceof BoolQueryBuilder) {
            return rewriteBool((BoolQueryBuilder) queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            return rewriteBoosting((BoostingQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof CombinedFieldsQueryBuilder) {
            return rewriteCombinedFields((CombinedFieldsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder) {
            return rewriteConstantScore((ConstantScoreQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof DataTermsQueryBuilder) {
            return rewriteDataTerms((DataTermsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof DisMaxQueryBuilder) {
            return rewriteDisMax((DisMaxQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof DistanceFeatureQueryBuilder) {
            return rewriteDistanceFeature((DistanceFeatureQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof DocIdsQueryBuilder) {
            return rewriteDocIds((DocIdsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof ExistsQueryBuilder) {
            return rewriteExists((ExistsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            return rewriteFunctionScore((FunctionScoreQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof FuzzyQueryBuilder) {
            return rewriteFuzzy((FuzzyQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof GeoBoundingBoxQueryBuilder) {
            return rewriteGeoBoundingBox((GeoBoundingBoxQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof GeoDistanceQueryBuilder) {
            return rewriteGeoDistance((GeoDistanceQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof GeoShapeQueryBuilder) {
            return rewriteGeoShape((GeoShapeQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_parent")) {
            return rewriteHasParent(queryBuilder, runtimeMappings);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_child")) {
            return rewriteHasChild(queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof HashSemiJoinQueryBuilder) {
            return rewriteHashSemiJoin((HashSemiJoinQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof IdsQueryBuilder) {
            return rewriteIds((IdsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof IndexJoinQueryBuilder) {
            return rewriteIndexJoin((IndexJoinQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof IntervalQueryBuilder) {
            return rewriteInterval((IntervalQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            return rewriteJoin((JoinQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchAllQueryBuilder) {
            return rewriteMatchAll((MatchAllQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchBoolPrefixQueryBuilder) {
            return rewriteMatchBoolPrefix((MatchBoolPrefixQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchNoneQueryBuilder) {
            return rewriteMatchNone((MatchNoneQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchPhrasePrefixQueryBuilder) {
            return rewriteMatchPhrasePrefix((MatchPhrasePrefixQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchPhraseQueryBuilder) {
            return rewriteMatchPhrase((MatchPhraseQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MatchQueryBuilder) {
            return rewriteMatch((MatchQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MoreLikeThisQueryBuilder) {
            return rewriteMoreLikeThis((MoreLikeThisQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof MultiMatchQueryBuilder) {
            return rewriteMultiMatch((MultiMatchQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof NestedQueryBuilder) {
            return rewriteNested((NestedQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof PointInTimeCacheQueryBuilder) {
            return rewritePointInTime((PointInTimeCacheQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof PrefixQueryBuilder) {
            return rewritePrefix((PrefixQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof QueryStringQueryBuilder) {
            return rewriteQueryString((QueryStringQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof RangeQueryBuilder) {
            return rewriteRange((RangeQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof RegexpQueryBuilder) {
            return rewriteRegexp((RegexpQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof ScriptQueryBuilder) {
            return rewriteScript((ScriptQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof ScriptScoreQueryBuilder) {
            return rewriteScriptScore((ScriptScoreQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof SimpleQueryStringBuilder) {
            return rewriteSimpleQueryString((SimpleQueryStringBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof SpanQueryBuilder) {
            return rewriteSpan((SpanQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof TermQueryBuilder) {
            return rewriteTerm((TermQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof TermsQueryBuilder) {
            return rewriteTerms((TermsQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof TermsSetQueryBuilder) {
            return rewriteTermsSet((TermsSetQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof WildcardQueryBuilder) {
            return rewriteWildcard((WildcardQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof WrapperQueryBuilder) {
            return rewriteWrapper((WrapperQueryBuilder)queryBuilder, runtimeMappings);
        } else if (queryBuilder instanceof PassThroughQueryBuilder) {
            return rewritePassThrough((PassThroughQueryBuilder)queryBuilder, runtimeMappings);
        }
        // Any query whose class and name match no branch above is returned unchanged, with none of
        // its children visited.
        return queryBuilder;
    }

    /**
     * Receives the plain QueryBuilder because the match was made by name; the default returns it
     * as is, so nothing under a has_child query is visited.
     */
    default QueryBuilder rewriteHasChild(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        return queryBuilder;
    }

    /**
     * Same as the has_child hook: name-matched and returned as is by default, without descending
     * into its inner query.
     */
    default QueryBuilder rewriteHasParent(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        return queryBuilder;
    }

    default QueryBuilder rewriteConstantScore(ConstantScoreQueryBuilder constantScoreQueryBuilder, Map<String, Object> runtimeMappings) {
        // The inner query is rewritten before the new wrapper is built around it; boost and query
        // name are then copied from the input onto the new builder.
        QueryBuilder innerQueryRewrite = rewriteQuery(constantScoreQueryBuilder.innerQuery(), runtimeMappings);
        final ConstantScoreQueryBuilder rewrite = new ConstantScoreQueryBuilder(innerQueryRewrite);
        rewrite.boost(constantScoreQueryBuilder.boost());
        rewrite.queryName(constantScoreQueryBuilder.queryName());
        return rewrite;
    }

    default QueryBuilder rewriteDisMax(DisMaxQueryBuilder disMaxQueryBuilder, Map<String, Object> runtimeMappings) {
        // Inner queries are rewritten in their original order and added to a fresh builder; e.g. a
        // dis_max of [term, bool] becomes a new dis_max holding the same term instance and a newly
        // built bool.
        final DisMaxQueryBuilder rewrite = new DisMaxQueryBuilder();
        for (var innerQuery : disMaxQueryBuilder.innerQueries()) {
            rewrite.add(rewriteQuery(innerQuery, runtimeMappings));
        }
        rewrite.boost(disMaxQueryBuilder.boost());
        // The tie breaker is copied along with boost and name so the rebuilt dis_max combines its
        // clause scores the same way as the input.
        rewrite.tieBreaker(disMaxQueryBuilder.tieBreaker());
        rewrite.queryName(disMaxQueryBuilder.queryName());
        return rewrite;
    }

    default QueryBuilder rewriteFunctionScore(FunctionScoreQueryBuilder functionScoreQueryBuilder, Map<String, Object> runtimeMappings) {
        // The main query is rewritten first, then each filter function's filter through
        // rewriteFilterFunctions; the new builder is created with both results.
        QueryBuilder innerQueryRewrite = rewriteQuery(functionScoreQueryBuilder.query(), runtimeMappings);
        final FunctionScoreQueryBuilder rewrite =
                new FunctionScoreQueryBuilder(innerQueryRewrite, rewriteFilterFunctions(functionScoreQueryBuilder.filterFunctionBuilders(), runtimeMappings));
        rewrite.boost(functionScoreQueryBuilder.boost());
        rewrite.queryName(functionScoreQueryBuilder.queryName());
        CombineFunction boostMode = functionScoreQueryBuilder.boostMode();
        // A null boost mode from the source falls back to
        // FunctionScoreQueryBuilder.DEFAULT_BOOST_MODE before being set on the new builder.
        rewrite.boostMode(boostMode == null? FunctionScoreQueryBuilder.DEFAULT_BOOST_MODE: boostMode);
        rewrite.maxBoost(functionScoreQueryBuilder.maxBoost());
        rewrite.scoreMode(functionScoreQueryBuilder.scoreMode());
        // minScore is a boxed Float and is set only when present, so an absent value leaves the
        // new builder's own default in place.
        Float minScore = functionScoreQueryBuilder.getMinScore();
        if (minScore != null) {
            rewrite.setMinScore(minScore);
        }
        return rewrite;
    }

    default FunctionScoreQueryBuilder.FilterFunctionBuilder[] rewriteFilterFunctions(FunctionScoreQueryBuilder.FilterFunctionBuilder[] filters, Map<String, Object> runtimeMappings) {
        // A null or empty array is returned as the same reference; otherwise a new array of equal
        // length is filled position by position, e.g. three filter functions give a new
        // three-element array where index i is built from filters[i].
        if (filters == null || filters.length <= 0) return filters;
        FunctionScoreQueryBuilder.FilterFunctionBuilder[] rewrittenFilters = new FunctionScoreQueryBuilder.FilterFunctionBuilder[filters.length];
        for (int i = 0; i < filters.length; i++) {
            rewrittenFilters[i] = rewriteFilterFunction(filters[i], runtimeMappings);
        }
        return rewrittenFilters;
    }

    default FunctionScoreQueryBuilder.FilterFunctionBuilder rewriteFilterFunction(FunctionScoreQueryBuilder.FilterFunctionBuilder filter, Map<String, Object> runtimeMappings) {
        // Only the filter query is rewritten; the score function object from the input is passed
        // as is, so the old and new filter functions share it.
        return new FunctionScoreQueryBuilder.FilterFunctionBuilder(rewriteQuery(filter.getFilter(), runtimeMappings), filter.getScoreFunction());
    }

    default QueryBuilder rewriteBoosting(BoostingQueryBuilder boostingQueryBuilder, Map<String, Object> runtimeMappings) {
        // Both the positive and the negative query go through rewriteQuery before the new builder
        // is constructed, since the constructor takes both; negativeBoost, boost and name are
        // copied after.
        QueryBuilder positiveQueryRewrite = rewriteQuery(boostingQueryBuilder.positiveQuery(), runtimeMappings);
        QueryBuilder negativeQueryRewrite = rewriteQuery(boostingQueryBuilder.negativeQuery(), runtimeMappings);
        final BoostingQueryBuilder rewrite = new BoostingQueryBuilder(positiveQueryRewrite, negativeQueryRewrite);
        rewrite.negativeBoost(boostingQueryBuilder.negativeBoost());
        rewrite.boost(boostingQueryBuilder.boost());
        rewrite.queryName(boostingQueryBuilder.queryName());
        return rewrite;
    }

    default QueryBuilder rewriteBool(BoolQueryBuilder boolQueryBuilder, Map<String, Object> runtimeMappings) {
        // must, should and filter clauses go through rewriteQuery, while must_not clauses go
        // through rewriteClause, so overriding rewriteClause changes negated clauses only. Clause
        // order inside each list is kept.
        final BoolQueryBuilder rewrite = new BoolQueryBuilder();
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            rewrite.must().add(rewriteQuery(clause, runtimeMappings));
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            rewrite.mustNot().add(rewriteClause(clause, runtimeMappings));
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            rewrite.should().add(rewriteQuery(clause, runtimeMappings));
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            rewrite.filter().add(rewriteQuery(clause, runtimeMappings));
        }
        // adjustPureNegative and minimumShouldMatch are copied along with boost and name, since
        // the fresh BoolQueryBuilder otherwise starts from its own defaults.
        rewrite.boost(boolQueryBuilder.boost());
        rewrite.queryName(boolQueryBuilder.queryName());
        rewrite.adjustPureNegative(boolQueryBuilder.adjustPureNegative());
        rewrite.minimumShouldMatch(boolQueryBuilder.minimumShouldMatch());
        return rewrite;
    }

    /**
     * Rewrites a must_not clause of a bool query; by default it is rewritten like any other query.
     * @param queryBuilder a clause
     * @return a modified clause
     */
    default QueryBuilder rewriteClause(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        // The default forwards to the general dispatcher, so must_not clauses are treated like any
        // other clause unless an implementation overrides this method.
        return rewriteQuery(queryBuilder, runtimeMappings);
    }

    default QueryBuilder rewriteNested(NestedQueryBuilder nestedQueryBuilder, Map<String, Object> runtimeMappings) {
        // The inner query is rewritten first; the path comes from nestedPath, and the score mode
        // is passed straight to the constructor.
        QueryBuilder innerQueryRewrite = rewriteQuery(nestedQueryBuilder.query(), runtimeMappings);
        final NestedQueryBuilder rewrite = new NestedQueryBuilder(nestedPath(nestedQueryBuilder), innerQueryRewrite, nestedQueryBuilder.scoreMode());
        rewrite.ignoreUnmapped(nestedQueryBuilder.ignoreUnmapped());
        rewrite.boost(nestedQueryBuilder.boost());
        rewrite.queryName(nestedQueryBuilder.queryName());
        // The inner hit builder is attached only when the input has one, and the same
        // InnerHitBuilder instance is reused rather than rebuilt.
        InnerHitBuilder innerHitBuilder = nestedQueryBuilder.innerHit();
        if (innerHitBuilder != null) {
            rewrite.innerHit(innerHitBuilder);
        }
        return rewrite;
    }

    /**
     * Serializes the builder to JSON, parses it back into a map, and reads the "path" entry under
     * the query's own name, e.g. a body of {"nested":{"path":"comments",...}} gives "comments". A
     * map with no "path" key gives null. IOException from serialization is rethrown as
     * ElasticsearchParseException carrying the query name.
     */
    static String nestedPath(NestedQueryBuilder builder) {
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            builder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            final Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            // The serialized form is one object keyed by getName(), so the body of the query is
            // looked up under that key and cast to a map.
            @SuppressWarnings("unchecked") final Map<String, Object> nested = (Map<String, Object>) parsed.get(builder.getName());
            if (!nested.containsKey("path")) return null;
            return (String) nested.get("path");
        } catch (IOException e) {
            throw new ElasticsearchParseException("Could not parse path from {}", e, builder.getName());
        }
    }

    /**
     * Join, data terms, doc ids, hash semi-join and index join queries are returned as the same
     * instance by default, so nothing nested inside them is visited unless an implementation
     * overrides these hooks.
     */
    default QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
        return joinQueryBuilder;
    }

    default QueryBuilder rewriteDataTerms(DataTermsQueryBuilder dataTermsQueryBuilder, Map<String, Object> runtimeMappings) {
        return dataTermsQueryBuilder;
    }

    default QueryBuilder rewriteDocIds(DocIdsQueryBuilder docIdsQueryBuilder, Map<String, Object> runtimeMappings) {
        return docIdsQueryBuilder;
    }

    default QueryBuilder rewriteHashSemiJoin(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder, Map<String, Object> runtimeMappings) {
        return hashSemiJoinQueryBuilder;
    }

    default QueryBuilder rewriteIndexJoin(IndexJoinQueryBuilder indexJoinQueryBuilder, Map<String, Object> runtimeMappings) {
        return indexJoinQueryBuilder;
    }

    /**
     * Script queries are returned as is; the script is neither parsed nor copied.
     */
    default QueryBuilder rewriteScript(ScriptQueryBuilder scriptQueryBuilder, Map<String, Object> runtimeMappings) {
        return scriptQueryBuilder;
    }

    /**
     * Pass-through queries are returned as is by default, without descending into whatever they
     * carry.
     */
    default QueryBuilder rewritePassThrough(PassThroughQueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        return queryBuilder;
    }

    /**
     * Extracts the script of a script_score query by the same JSON round trip as nestedPath,
     * looking up the field under SCRIPT_FIELD's preferred name and building a Script from it with
     * Script.parse. A serialized form with no script field gives null. IOException is rethrown as
     * ElasticsearchParseException with the query name.
     */
    static Script scriptOf(ScriptScoreQueryBuilder builder) {
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            builder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            final Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            @SuppressWarnings("unchecked") final Map<String, Object> scriptScore = (Map<String, Object>) parsed.get(builder.getName());
            if (!scriptScore.containsKey(ScriptScoreQueryBuilder.SCRIPT_FIELD.getPreferredName())) return null;
            return Script.parse(scriptScore.get(ScriptScoreQueryBuilder.SCRIPT_FIELD.getPreferredName()));
        } catch (IOException e) {
            throw new ElasticsearchParseException("Could not parse path from {}", e, builder.getName());
        }
    }

    default QueryBuilder rewriteScriptScore(ScriptScoreQueryBuilder scriptScoreQueryBuilder, Map<String, Object> runtimeMappings) {
        // The inner query is rewritten and the script recovered through scriptOf before the new
        // builder is constructed, since the constructor takes both.
        QueryBuilder innerQueryRewrite = rewriteQuery(scriptScoreQueryBuilder.query(), runtimeMappings);
        Script script = scriptOf(scriptScoreQueryBuilder);
        final ScriptScoreQueryBuilder rewrite = new ScriptScoreQueryBuilder(innerQueryRewrite, script);
        rewrite.queryName(scriptScoreQueryBuilder.queryName());
        // minScore is set only when non-null; boost is copied last along with the query name set
        // above.
        Float minScore = scriptScoreQueryBuilder.getMinScore();
        if (Objects.nonNull(minScore)) {
            rewrite.setMinScore(minScore);
        }
        rewrite.boost(scriptScoreQueryBuilder.boost());
        return rewrite;
    }

    /**
     * Leaf queries from here on have no child queries and are returned as the same instance, so
     * the rewritten tree shares these objects with the input tree and a change made to one is seen
     * through the other.
     */
    default QueryBuilder rewriteCombinedFields(CombinedFieldsQueryBuilder combinedFieldsQueryBuilder, Map<String, Object> runtimeMappings) {
        return combinedFieldsQueryBuilder;
    }

    default QueryBuilder rewriteDistanceFeature(DistanceFeatureQueryBuilder distanceFeatureQueryBuilder, Map<String, Object> runtimeMappings) {
        return distanceFeatureQueryBuilder;
    }

    default QueryBuilder rewriteExists(ExistsQueryBuilder existsQueryBuilder, Map<String, Object> runtimeMappings) {
        return existsQueryBuilder;
    }

    default QueryBuilder rewriteFuzzy(FuzzyQueryBuilder fuzzyQueryBuilder, Map<String, Object> runtimeMappings) {
        return fuzzyQueryBuilder;
    }

    default QueryBuilder rewriteGeoBoundingBox(GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder, Map<String, Object> runtimeMappings) {
        return geoBoundingBoxQueryBuilder;
    }

    default QueryBuilder rewriteGeoDistance(GeoDistanceQueryBuilder geoDistanceQueryBuilder, Map<String, Object> runtimeMappings) {
        return geoDistanceQueryBuilder;
    }

    default QueryBuilder rewriteGeoShape(GeoShapeQueryBuilder geoShapeQueryBuilder, Map<String, Object> runtimeMappings) {
        return geoShapeQueryBuilder;
    }

    default QueryBuilder rewriteIds(IdsQueryBuilder idsQueryBuilder, Map<String, Object> runtimeMappings) {
        return idsQueryBuilder;
    }

    default QueryBuilder rewriteInterval(IntervalQueryBuilder intervalQueryBuilder, Map<String, Object> runtimeMappings) {
        return intervalQueryBuilder;
    }

    default QueryBuilder rewriteMatchAll(MatchAllQueryBuilder matchAllQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchAllQueryBuilder;
    }

    default QueryBuilder rewriteMatchBoolPrefix(MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchBoolPrefixQueryBuilder;
    }

    default QueryBuilder rewriteMatchNone(MatchNoneQueryBuilder matchNoneQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchNoneQueryBuilder;
    }

    default QueryBuilder rewriteMatchPhrasePrefix(MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchPhrasePrefixQueryBuilder;
    }

    default QueryBuilder rewriteMatchPhrase(MatchPhraseQueryBuilder matchPhraseQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchPhraseQueryBuilder;
    }

    default QueryBuilder rewriteMatch(MatchQueryBuilder matchQueryBuilder, Map<String, Object> runtimeMappings) {
        return matchQueryBuilder;
    }

    default QueryBuilder rewriteMoreLikeThis(MoreLikeThisQueryBuilder moreLikeThisQueryBuilder, Map<String, Object> runtimeMappings) {
        return moreLikeThisQueryBuilder;
    }

    default QueryBuilder rewriteMultiMatch(MultiMatchQueryBuilder multiMatchQueryBuilder, Map<String, Object> runtimeMappings) {
        return multiMatchQueryBuilder;
    }

    default QueryBuilder rewritePrefix(PrefixQueryBuilder prefixQueryBuilder, Map<String, Object> runtimeMappings) {
        return prefixQueryBuilder;
    }

    default QueryBuilder rewriteQueryString(QueryStringQueryBuilder queryStringQueryBuilder, Map<String, Object> runtimeMappings) {
        return queryStringQueryBuilder;
    }

    default QueryBuilder rewriteRange(RangeQueryBuilder rangeQueryBuilder, Map<String, Object> runtimeMappings) {
        return rangeQueryBuilder;
    }

    default QueryBuilder rewriteRegexp(RegexpQueryBuilder regexpQueryBuilder, Map<String, Object> runtimeMappings) {
        return regexpQueryBuilder;
    }

    default QueryBuilder rewriteSimpleQueryString(SimpleQueryStringBuilder simpleQueryStringBuilder, Map<String, Object> runtimeMappings) {
        return simpleQueryStringBuilder;
    }

    /**
     * Span queries are returned as is, so any span clauses nested inside them are not visited.
     */
    default QueryBuilder rewriteSpan(SpanQueryBuilder spanQueryBuilder, Map<String, Object> runtimeMappings) { return spanQueryBuilder; }

    default QueryBuilder rewriteTerm(TermQueryBuilder termQueryBuilder, Map<String, Object> runtimeMappings) {
        return termQueryBuilder;
    }

    default QueryBuilder rewriteTerms(TermsQueryBuilder termsQueryBuilder, Map<String, Object> runtimeMappings) {
        return termsQueryBuilder;
    }

    default QueryBuilder rewriteTermsSet(TermsSetQueryBuilder termsSetQueryBuilder, Map<String, Object> runtimeMappings) {
        return termsSetQueryBuilder;
    }

    default QueryBuilder rewriteWildcard(WildcardQueryBuilder wildcardQueryBuilder, Map<String, Object> runtimeMappings) {
        return wildcardQueryBuilder;
    }

    /**
     * Point-in-time cache queries are returned as the same instance by default.
     */
    default QueryBuilder rewritePointInTime(PointInTimeCacheQueryBuilder pointInTimeCacheQueryBuilder, Map<String, Object> runtimeMappings) {
        return pointInTimeCacheQueryBuilder;
    }

    /**
     * Wrapper queries are returned untouched; the query source they carry is not parsed, so
     * nothing inside it is visited.
     */
    default QueryBuilder rewriteWrapper(WrapperQueryBuilder wrapperQueryBuilder, Map<String, Object> runtimeMappings) {
        return wrapperQueryBuilder;
    }

    /**
     * Null aggregations fail fast through requireNonNull. Each top-level aggregation is
     * deep-copied by AggregationBuilder.deepCopy with rewriteAggregation as the function applied
     * during the copy, and top-level pipeline aggregations are added to the new builder unchanged.
     */
    default AggregatorFactories.Builder rewriteAggregations(AggregatorFactories.Builder aggregations, Map<String, Object> runtimeMappings) {
        Objects.requireNonNull(aggregations);
        final AggregatorFactories.Builder builder = AggregatorFactories.builder();
        aggregations.getAggregatorFactories().forEach(af -> builder.addAggregator(
                AggregationBuilder.deepCopy(af, bld -> rewriteAggregation(bld, runtimeMappings))
        ));
        aggregations.getPipelineAggregatorFactories().forEach(builder::addPipelineAggregator);
        return builder;
    }

    default AggregationBuilder rewriteAggregation(AggregationBuilder agg, Map<String, Object> runtimeMappings) {
        // Guarded switch cases: a filter aggregation is rebuilt only when its filter holds a join,
        // and a filters aggregation only when at least one of its filters does; any other
        // aggregation, or one with no join, comes back as the same object. E.g. a filters
        // aggregation with key a on a term query and key b on a join query is rebuilt with both
        // filters passed through rewriteQuery.
        AggregationBuilder builder = switch (agg) {
            case FilterAggregationBuilder fab when JoinQueryDetector.containsJoin(fab.getFilter()) -> rewriteFilterAggregation(fab, runtimeMappings);
            case FiltersAggregationBuilder fab when fab.filters().stream().anyMatch(f -> JoinQueryDetector.containsJoin(f.filter())) -> rewriteFiltersAggregation(fab, runtimeMappings);
            default -> agg;
        };
        // The rebuilt builder starts with no metadata and no children, so this block restores
        // them; it compares with equals, so it runs only when the result is not equal to the
        // input.
        if (!Objects.equals(builder, agg)) {
            // copy metadata
            Map<String, Object> meta = agg.getMetadata();
            if (meta != null) {
                // Metadata is copied into a new HashMap, so later changes to the new builder's map
                // do not reach the original aggregation.
                builder.setMetadata(new HashMap<>(meta));
            }

            // add nested aggs
            for (AggregationBuilder subAggregation : agg.getSubAggregations()) {
                // Sub-aggregations and pipeline sub-aggregations of the original are attached to
                // the new builder as the same instances.
                builder.subAggregation(subAggregation);
            }
            for (PipelineAggregationBuilder subPipelineAggregation : agg.getPipelineAggregations()) {
                builder.subAggregation(subPipelineAggregation);
            }
        }

        return builder;
    }

    private FiltersAggregationBuilder rewriteFiltersAggregation(FiltersAggregationBuilder fab, Map<String, Object> runtimeMappings) {
        // Each keyed filter is rebuilt with its original key and a rewritten query, in the
        // original order.
        List<FiltersAggregator.KeyedFilter> filters = fab.filters().stream()
                .map(f -> new FiltersAggregator.KeyedFilter(f.key(), rewriteQuery(f.filter(), runtimeMappings)))
                .toList();
        FiltersAggregationBuilder filter;
        // Keyed aggregations get the KeyedFilter array so their keys are kept; non-keyed ones get
        // only the query array, so the constructor assigns keys and the result stays non-keyed.
        if (fab.isKeyed()) {
            filter = new FiltersAggregationBuilder(fab.getName(), filters.toArray(FiltersAggregator.KeyedFilter[]::new));
        } else {
            filter = new FiltersAggregationBuilder(fab.getName(), filters.stream().map(FiltersAggregator.KeyedFilter::filter).toList().toArray(QueryBuilder[]::new));
        }
        // otherBucket is copied unconditionally, while otherBucketKey is set only when the input
        // has one, leaving the new builder's default key otherwise.
        filter.otherBucket(fab.otherBucket());
        if (fab.otherBucketKey() != null) {
            filter.otherBucketKey(fab.otherBucketKey());
        }
        return filter;
    }

    private FilterAggregationBuilder rewriteFilterAggregation(FilterAggregationBuilder fab, Map<String, Object> runtimeMappings) {
        // Only the name and the rewritten filter go into the new builder; metadata and
        // sub-aggregations are put back by rewriteAggregation.
        return new FilterAggregationBuilder(fab.getName(), rewriteQuery(fab.getFilter(), runtimeMappings));
    }

    class JoinQueryDetector {
        /**
         * Walks the query with a local QueryTreeVisitor whose only override records that
         * visitJoinQuery was reached; it returns true if visiting from the root reports at least
         * one JoinQueryBuilder, and false otherwise.
         */
        public static boolean containsJoin(QueryBuilder queryBuilder) {
            class JoinDetectingVisitor implements QueryTreeVisitor {
                boolean joinFound = false;
                @Override
                public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
                    this.joinFound = true;
                }
            }
            // A fresh visitor is made on each call, so the flag starts false and never carries
            // over from an earlier query.
            JoinDetectingVisitor visitor = new JoinDetectingVisitor();
            visitor.visitQuery(queryBuilder);
            return visitor.joinFound;
        }
    }
}
