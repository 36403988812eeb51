/*
 * Sends each Elasticsearch query builder to one typed callback per query kind and, by default,
 * walks down through compound queries. visit() tests the runtime type against a fixed chain of
 * instanceof checks and calls the matching method. The compound defaults call visit() again on
 * their inner queries: bool, boosting, constant score, dis max, function score, nested and script
 * score. The result is a depth-first walk of the whole tree unless an implementer overrides one of
 * these methods and drops that call. Leaf defaults do nothing, so an implementer overrides only
 * the kinds it cares about; a builder type missing from the chain makes visit() throw.
 */
package io.siren.federate.core.planner.plan;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder2;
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

public interface QueryVisitor
{
    /**
     * Only the first matching branch runs, so if one listed type extends another, the subtype must
     * be tested before its parent or its own callback is never reached. A null builder fails every
     * instanceof test, skips the two name tests through their null guards, and reaches the final
     * else, where calling getClass() on null throws NullPointerException rather than
     * IllegalArgumentException.
     */
    default void visit(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof BoolQueryBuilder) {
            visitBoolQuery((BoolQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            visitBoostingQuery((BoostingQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof CombinedFieldsQueryBuilder) {
            visitCombinedFieldsQuery((CombinedFieldsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder) {
            visitConstantScoreQuery((ConstantScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DataTermsQueryBuilder) {
            visitDataTermsQuery((DataTermsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DisMaxQueryBuilder) {
            visitDisMaxQuery((DisMaxQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DistanceFeatureQueryBuilder) {
            visitDistanceFeatureQuery((DistanceFeatureQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DocIdsQueryBuilder) {
            visitDocIdsQuery((DocIdsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ExistsQueryBuilder) {
            visitExistsQuery((ExistsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            visitFunctionScoreQuery((FunctionScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof FuzzyQueryBuilder) {
            visitFuzzyQuery((FuzzyQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof GeoBoundingBoxQueryBuilder) {
            visitGeoBoundingBoxQuery((GeoBoundingBoxQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof GeoDistanceQueryBuilder) {
            visitGeoDistanceQuery((GeoDistanceQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof GeoShapeQueryBuilder) {
            visitGeoShapeQuery((GeoShapeQueryBuilder) queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_parent")) {
            visitHasParentQuery(queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_child")) {
            visitHasChildQuery(queryBuilder);
        } else if (queryBuilder instanceof HashSemiJoinQueryBuilder) {
            visitHashSemiJoinQuery((HashSemiJoinQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof IdsQueryBuilder) {
            visitIdsQuery((IdsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof IndexJoinQueryBuilder) {
            visitIndexJoinQuery((IndexJoinQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof IndexJoinQueryBuilder2) {
            visitIndexJoinQueryV2((IndexJoinQueryBuilder2) queryBuilder);
        } else if (queryBuilder instanceof IntervalQueryBuilder) {
            visitIntervalQuery((IntervalQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            visitJoinQuery((JoinQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchAllQueryBuilder) {
            visitMatchAllQuery((MatchAllQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchBoolPrefixQueryBuilder) {
            visitMatchBoolPrefixQuery((MatchBoolPrefixQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchNoneQueryBuilder) {
            visitMatchNoneQuery((MatchNoneQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchPhrasePrefixQueryBuilder) {
            visitMatchPhrasePrefixQuery((MatchPhrasePrefixQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchPhraseQueryBuilder) {
            visitMatchPhraseQuery((MatchPhraseQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MatchQueryBuilder) {
            visitMatchQuery((MatchQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MoreLikeThisQueryBuilder) {
            visitMoreLikeThisQuery((MoreLikeThisQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof MultiMatchQueryBuilder) {
            visitMultiMatchQuery((MultiMatchQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof NestedQueryBuilder) {
            visitNestedQuery((NestedQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof PointInTimeCacheQueryBuilder) {
            visitPointInTimeCacheQuery((PointInTimeCacheQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof PrefixQueryBuilder) {
            visitPrefixQuery((PrefixQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof QueryStringQueryBuilder) {
            visitQueryStringQuery((QueryStringQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof RangeQueryBuilder) {
            visitRangeQuery((RangeQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof RegexpQueryBuilder) {
            visitRegexpQuery((RegexpQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ScriptQueryBuilder) {
            visitScriptQuery((ScriptQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ScriptScoreQueryBuilder) {
            visitScriptScoreQuery((ScriptScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof SimpleQueryStringBuilder) {
            visitSimpleQueryString((SimpleQueryStringBuilder) queryBuilder);
        } else if (queryBuilder instanceof SpanQueryBuilder) {
            visitSpanQuery((SpanQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof TermQueryBuilder) {
            visitTermQuery((TermQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof TermsQueryBuilder) {
            visitTermsQuery((TermsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof TermsSetQueryBuilder) {
            visitTermsSetQuery((TermsSetQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof WildcardQueryBuilder) {
            visitWildcardQuery((WildcardQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof WrapperQueryBuilder) {
            visitWrapperQuery((WrapperQueryBuilder) queryBuilder);
        } else {
            // Any QueryBuilder implementation not tested above ends here. Adding a new query kind
            // needs a branch in this chain and a matching default method below, or every walk over
            // such a query fails.
            throw new IllegalArgumentException("Unknown query builder: " + queryBuilder.getClass());
        }
    }
    /**
     * Clauses are visited in this fixed order: must, must_not, should, filter, each list in its
     * own order. The callee is not told which occasion a clause came from, so negated must_not
     * clauses look the same as required ones. An implementer that needs the clause role must
     * override this method. An empty bool query visits nothing.
     */
    default void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {

        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visit(clause);
        }
    }
    /**
     * The positive query is visited before the negative one; the negative one is visited like any
     * other clause, with nothing marking it as demoting.
     */
    default void visitBoostingQuery(BoostingQueryBuilder boostingQueryBuilder) {
        visit(boostingQueryBuilder.positiveQuery());
        visit(boostingQueryBuilder.negativeQuery());
    }
    /**
     * Leaf default: nothing below this query is visited.
     */
    default void visitCombinedFieldsQuery(CombinedFieldsQueryBuilder combinedFieldsQueryBuilder) {
    }
    /**
     * Descends into the single wrapped query; the constant score itself is not recorded anywhere.
     */
    default void visitConstantScoreQuery(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        visit(constantScoreQueryBuilder.innerQuery());
    }
    /**
     * Project-specific leaf: the default does not look inside it.
     */
    default void visitDataTermsQuery(DataTermsQueryBuilder dataTermsQueryBuilder) {
    }
    /**
     * Each inner query is visited in list order; the tie-breaker setting plays no part.
     */
    default void visitDisMaxQuery(DisMaxQueryBuilder disMaxQueryBuilder) {
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            visit(innerQuery);
        }
    }
    default void visitDistanceFeatureQuery(DistanceFeatureQueryBuilder distanceFeatureQueryBuilder) {
    }
    default void visitDocIdsQuery(DocIdsQueryBuilder docIdsQueryBuilder) {
    }
    default void visitExistsQuery(ExistsQueryBuilder existsQueryBuilder) {
    }
    /**
     * Only the main query is visited. The filters attached to its score functions are not reached
     * by this default, so a walk that must see every sub-query has to override this method.
     */
    default void visitFunctionScoreQuery(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        visit(functionScoreQueryBuilder.query());
    }
    default void visitFuzzyQuery(FuzzyQueryBuilder fuzzyQueryBuilder) {
    }
    default void visitGeoBoundingBoxQuery(GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder) {
    }
    default void visitGeoDistanceQuery(GeoDistanceQueryBuilder geoDistanceQueryBuilder) {
    }
    default void visitGeoShapeQuery(GeoShapeQueryBuilder geoShapeQueryBuilder) {
    }
    /**
     * has_child wraps an inner query, but the default does not descend into it. An override that
     * needs the wrapped query must pull it out of the builder itself.
     */
    default void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
    }
    /**
     * Same as has_child: the inner query is not visited by default.
     */
    default void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
    }
    /**
     * The project's join builders, here and in the next four methods, are leaves by default.
     * Nothing held under them is visited unless an override descends explicitly.
     */
    default void visitHashSemiJoinQuery(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
    }
    default void visitIdsQuery(IdsQueryBuilder idsQueryBuilder) {
    }
    default void visitIndexJoinQuery(IndexJoinQueryBuilder indexJoinQueryBuilder) {
    }
    default void visitIndexJoinQueryV2(IndexJoinQueryBuilder2 indexJoinQueryBuilder) {
    }
    default void visitIntervalQuery(IntervalQueryBuilder intervalQueryBuilder) {
    }
    default void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
    }
    /**
     * match_all carries no sub-query, so there is nothing to descend into.
     */
    default void visitMatchAllQuery(MatchAllQueryBuilder matchAllQueryBuilder) {
    }
    default void visitMatchBoolPrefixQuery(MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder) {
    }
    default void visitMatchNoneQuery(MatchNoneQueryBuilder matchNoneQueryBuilder) {
    }
    default void visitMatchPhrasePrefixQuery(MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder) {
    }
    default void visitMatchPhraseQuery(MatchPhraseQueryBuilder matchPhraseQueryBuilder) {
    }
    default void visitMatchQuery(MatchQueryBuilder matchQueryBuilder) {
    }
    default void visitMoreLikeThisQuery(MoreLikeThisQueryBuilder moreLikeThisQueryBuilder) {
    }
    default void visitMultiMatchQuery(MultiMatchQueryBuilder multiMatchQueryBuilder) {
    }
    /**
     * Descends into the wrapped query only; the nested path and scoring mode are not passed to the
     * callee.
     */
    default void visitNestedQuery(NestedQueryBuilder nestedQueryBuilder) {
        visit(nestedQueryBuilder.query());
    }
    /**
     * Project-specific leaf: the default does not look inside it.
     */
    default void visitPointInTimeCacheQuery(PointInTimeCacheQueryBuilder pointInTimeCacheQueryBuilder) {
    }
    default void visitPrefixQuery(PrefixQueryBuilder prefixQueryBuilder) {
    }
    default void visitQueryStringQuery(QueryStringQueryBuilder queryStringQueryBuilder) {
    }
    default void visitRangeQuery(RangeQueryBuilder rangeQueryBuilder) {
    }
    default void visitRegexpQuery(RegexpQueryBuilder regexpQueryBuilder) {
    }
    default void visitScriptQuery(ScriptQueryBuilder scriptQueryBuilder) {
    }
    /**
     * Visits the wrapped query; the scoring script is not inspected.
     */
    default void visitScriptScoreQuery(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        visit(scriptScoreQueryBuilder.query());
    }
    default void visitSimpleQueryString(SimpleQueryStringBuilder simpleQueryStringBuilder) {
    }
    /**
     * SpanQueryBuilder is the interface shared by every span query kind, so all span queries land
     * here as one group. Their sub-spans are not visited by default.
     */
    default void visitSpanQuery(SpanQueryBuilder spanQueryBuilder) {
    }
    default void visitTermQuery(TermQueryBuilder termQueryBuilder) {
    }
    default void visitTermsQuery(TermsQueryBuilder termsQueryBuilder) {
    }
    default void visitTermsSetQuery(TermsSetQueryBuilder termsSetQueryBuilder) {
    }
    default void visitWildcardQuery(WildcardQueryBuilder wildcardQueryBuilder) {
    }
    /**
     * A wrapper holds raw query source that has not yet been parsed into builders, so there is no
     * builder tree for the default to descend into.
     */
    default void visitWrapperQuery(WrapperQueryBuilder wrapperQueryBuilder) {
    }
}
