/*
 * Replaces query clauses that cannot be checked as written with match_all: clauses on any field
 * defined in the request's runtime mappings, script queries, join queries, and terms_set queries
 * with a minimum-should-match script, while script_score is reduced to its rewritten inner query.
 * Each replacement sets the shared matchNone flag. rewriteClause keeps a depth counter, so when
 * the outermost clause it enters had any replacement inside, the whole clause is returned as
 * match_none. Clauses that need no change are returned as the same builder. Because depth and
 * matchNone live on the instance, rewriteRequest resets both before each request.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.CombinedFieldsQueryBuilder;
import org.elasticsearch.index.query.DistanceFeatureQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.FuzzyQueryBuilder;
import org.elasticsearch.index.query.GeoBoundingBoxQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.GeoShapeQueryBuilder;
import org.elasticsearch.index.query.IntervalQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchBoolPrefixQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.MatchPhrasePrefixQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MoreLikeThisQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.RegexpQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.SimpleQueryStringBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.TermsSetQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * A composable class to rewrite fields as unmapped in runtime field definitions
 */
public class QueryRewriter implements QueryRewriter2 {

    /**
     * Number of rewriteClause calls currently open; zero means no clause is being rewritten.
     */
    private int depth;
    /**
     * Set by every replacement and read and cleared only by the outermost rewriteClause, so a
     * replacement at any depth reaches the top.
     */
    protected boolean matchNone = false;

    /**
     * Resets all state to defaults without destroying this instance
     */
    public void reset() {
        this.depth = 0;
        this.matchNone = false;
    }

    /**
     * Rewrites the query builder found in the source of searchRequest and sets the rewritten query back on the request, so this method
     * returns void.
     * 
     * Clauses on runtime fields, script queries and join queries are replaced by match_all queries.
     * 
     * @param searchRequest
     */
    public void rewriteRequest(SearchRequest searchRequest) {
        // Resetting clears a depth or flag left behind if an earlier rewrite exited by exception
        // without decrementing.
        this.reset();
        // Requires a non-null source; the result replaces the request's query in place.
        QueryBuilder rewritten = rewriteQuery(searchRequest.source().query(), searchRequest.source().runtimeMappings());
        searchRequest.source().query(rewritten);
    }

    /**
     * Rewrites a clause and its sub-clauses. If a clause was replaced while rewriting the outermost clause, the outermost clause becomes a
     * match_none query.
     * 
     * @param queryBuilder
     * @param runtimeMappings optional runtime fields mappings
     * @return the rewritten clause
     */
    @Override
    public QueryBuilder rewriteClause(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
        // Post-increment: only the outermost call sees zero and clears the flag, while nested
        // calls see one or more and leave a flag already set by sibling clauses alone.
        if (depth++ == 0) {
            matchNone = false;
        }

        // call the specific rewriters for sub clauses
        QueryBuilder rewrittenClause = rewriteQuery(queryBuilder, runtimeMappings);

        // at the outermost clause, a replaced sub clause turns the whole clause into a MatchNone query
        if (matchNone && depth == 1) {
            // Only the outermost call converts; nested calls return their rewritten clause and
            // leave the flag set. Example: a bool whose term clause uses runtime field rt gets
            // that term replaced by match_all, which sets the flag, and at depth 1 the whole bool
            // becomes match_none and the flag is cleared.
            matchNone = false;
            rewrittenClause = new MatchNoneQueryBuilder();
        }

        // Restores the depth so the next top-level clause starts again at zero.
        depth--;
        return rewrittenClause;
    }

    /**
     * Rewrite Join Queries if applicable
     * 
     * @return a MatchAllQueryBuilder
     */
    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
        // A join clause is replaced outright and flagged.
        this.matchNone = true;
        return new MatchAllQueryBuilder();
    }

    /**
     * Rewrite Script Queries if applicable
     * 
     * @return a MatchAllQueryBuilder
     */
    @Override
    public QueryBuilder rewriteScript(ScriptQueryBuilder scriptQueryBuilder, Map<String, Object> runtimeMappings) {
        // A script clause is replaced outright and flagged.
        this.matchNone = true;
        return new MatchAllQueryBuilder();
    }

    /**
     * Rewrite ScriptScore Queries if applicable
     * 
     * @return the rewritten inner query
     */
    @Override
    public QueryBuilder rewriteScriptScore(ScriptScoreQueryBuilder scriptScoreQueryBuilder, Map<String, Object> runtimeMappings) {
        // The scoring wrapper is dropped and only its inner query is kept; the flag is set even
        // when the inner query needs no change.
        this.matchNone = true;
        return rewriteQuery(scriptScoreQueryBuilder.query(), runtimeMappings);
    }

    /**
     * Rewrite CombinedFields Queries if applicable
     */
    @Override
    public QueryBuilder rewriteCombinedFields(CombinedFieldsQueryBuilder combinedFieldsQueryBuilder, Map<String, Object> runtimeMappings) {
        // The keys of the field map are the field names, so one runtime field among them replaces
        // the whole clause.
        return rewriteFields(combinedFieldsQueryBuilder, runtimeMappings, combinedFieldsQueryBuilder.fields().keySet());
    }

    /**
     * Rewrite DistanceFeature Queries if applicable
     */
    @Override
    public QueryBuilder rewriteDistanceFeature(DistanceFeatureQueryBuilder distanceFeatureQueryBuilder, Map<String, Object> runtimeMappings) {
        // The field name is read from the serialized query; a null name leaves the clause
        // unchanged.
        return rewriteField(distanceFeatureQueryBuilder, runtimeMappings, distanceFeatureField(distanceFeatureQueryBuilder));
    }

    /**
     * Serializes the builder to JSON and reads the field key from the object under the query's
     * name, e.g. a distance_feature object holding field loc gives loc.
     */
    private String distanceFeatureField(DistanceFeatureQueryBuilder builder) {
        String field;
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            builder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            // Parses the bytes back into an ordered map; v2 holds the map itself.
            Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            Map<String, Object> distanceFeature = (Map<String, Object>) parsed.get(builder.getName());

            // No field key gives null, and rewriteField then keeps the clause.
            if (!distanceFeature.containsKey("field")) {
                return null;
            }
            field = (String) distanceFeature.get("field");
        } catch (IOException e) {
            // A serialization failure is rethrown as an unchecked parse exception that names the
            // query.
            throw new ElasticsearchParseException("Could not parse the field name from {}", e, builder.getName());
        }
        return field;
    }

    /**
     * Rewrite Exist Queries if applicable
     */
    @Override
    public QueryBuilder rewriteExists(ExistsQueryBuilder existsQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(existsQueryBuilder, runtimeMappings, existsQueryBuilder.fieldName());
    }

    /**
     * Rewrite Fuzzy Queries if applicable
     */
    @Override
    public QueryBuilder rewriteFuzzy(FuzzyQueryBuilder fuzzyQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(fuzzyQueryBuilder, runtimeMappings, fuzzyQueryBuilder.fieldName());
    }

    /**
     * Rewrite GeoBoundingBox Queries if applicable
     */
    @Override
    public QueryBuilder rewriteGeoBoundingBox(GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(geoBoundingBoxQueryBuilder, runtimeMappings, geoBoundingBoxQueryBuilder.fieldName());
    }

    /**
     * Rewrite GeoDistance Queries if applicable
     */
    @Override
    public QueryBuilder rewriteGeoDistance(GeoDistanceQueryBuilder geoDistanceQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(geoDistanceQueryBuilder, runtimeMappings, geoDistanceQueryBuilder.fieldName());
    }

    /**
     * Rewrite GeoShape Queries if applicable
     */
    @Override
    public QueryBuilder rewriteGeoShape(GeoShapeQueryBuilder geoShapeQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(geoShapeQueryBuilder, runtimeMappings, geoShapeQueryBuilder.fieldName());
    }

    /**
     * Rewrite Interval Queries if applicable
     */
    @Override
    public QueryBuilder rewriteInterval(IntervalQueryBuilder intervalQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(intervalQueryBuilder, runtimeMappings, intervalQueryBuilder.getField());
    }

    /**
     * Rewrite MatchBoolPrefix Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMatchBoolPrefix(MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(matchBoolPrefixQueryBuilder, runtimeMappings, matchBoolPrefixQueryBuilder.fieldName());
    }

    /**
     * Rewrite MatchPhrasePrefix Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMatchPhrasePrefix(MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder,
            Map<String, Object> runtimeMappings) {
        return rewriteField(matchPhrasePrefixQueryBuilder, runtimeMappings, matchPhrasePrefixQueryBuilder.fieldName());
    }

    /**
     * Rewrite MatchPhrase Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMatchPhrase(MatchPhraseQueryBuilder matchPhraseQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(matchPhraseQueryBuilder, runtimeMappings, matchPhraseQueryBuilder.fieldName());
    }

    /**
     * Rewrite Match Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMatch(MatchQueryBuilder matchQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(matchQueryBuilder, runtimeMappings, matchQueryBuilder.fieldName());
    }

    /**
     * Rewrite MoreLikeThis Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMoreLikeThis(MoreLikeThisQueryBuilder moreLikeThisQueryBuilder, Map<String, Object> runtimeMappings) {
        String[] fields = moreLikeThisQueryBuilder.fields();
        // more_like_this may have no field list; null is passed through, and rewriteFields then
        // keeps the clause.
        return rewriteFields(moreLikeThisQueryBuilder, runtimeMappings, fields == null ? null : Arrays.asList(fields));
    }

    /**
     * Rewrite MultiMatch Queries if applicable
     */
    @Override
    public QueryBuilder rewriteMultiMatch(MultiMatchQueryBuilder multiMatchQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteFields(multiMatchQueryBuilder, runtimeMappings, multiMatchQueryBuilder.fields().keySet());
    }

    /**
     * Rewrite Prefix Queries if applicable
     */
    @Override
    public QueryBuilder rewritePrefix(PrefixQueryBuilder prefixQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(prefixQueryBuilder, runtimeMappings, prefixQueryBuilder.fieldName());
    }

    /**
     * Rewrite QueryString Queries if applicable
     */
    @Override
    public QueryBuilder rewriteQueryString(QueryStringQueryBuilder queryStringQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteFields(queryStringQueryBuilder, runtimeMappings, queryStringQueryBuilder.fields().keySet());
    }

    /**
     * Rewrite Range Queries if applicable
     */
    @Override
    public QueryBuilder rewriteRange(RangeQueryBuilder rangeQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(rangeQueryBuilder, runtimeMappings, rangeQueryBuilder.fieldName());
    }

    /**
     * Rewrite Regexp Queries if applicable
     */
    @Override
    public QueryBuilder rewriteRegexp(RegexpQueryBuilder regexpQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(regexpQueryBuilder, runtimeMappings, regexpQueryBuilder.fieldName());
    }

    /**
     * Rewrite SimpleQueryString Queries if applicable
     */
    @Override
    public QueryBuilder rewriteSimpleQueryString(SimpleQueryStringBuilder simpleQueryStringBuilder, Map<String, Object> runtimeMappings) {
        return rewriteFields(simpleQueryStringBuilder, runtimeMappings, simpleQueryStringBuilder.fields().keySet());
    }

    /**
     * Rewrite Term Queries if applicable
     */
    @Override
    public QueryBuilder rewriteTerm(TermQueryBuilder termQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(termQueryBuilder, runtimeMappings, termQueryBuilder.fieldName());
    }

    /**
     * Rewrite Terms Queries if applicable
     */
    @Override
    public QueryBuilder rewriteTerms(TermsQueryBuilder termsQueryBuilder, Map<String, Object> runtimeMappings) {
        return rewriteField(termsQueryBuilder, runtimeMappings, termsQueryBuilder.fieldName());
    }

    /**
     * Serializes the builder and takes the single key of the object under the query name as the
     * field, e.g. a terms_set object keyed by tags gives tags; any other number of keys gives
     * null.
     */
    private String termsSetField(TermsSetQueryBuilder builder) {
        String field;
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            builder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            Map<String, Object> termsSet = (Map<String, Object>) parsed.get(builder.getName());
            Set<String> keys = termsSet.keySet();
            if (keys.size() != 1) {
                return null;
            }
            // Exactly one key is present here, so the element always exists.
            field = keys.stream().findFirst().get();
        } catch (IOException e) {
            throw new ElasticsearchParseException("Could not parse the field name from {}", e, builder.getName());
        }

        return field;
    }

    /**
     * Rewrite TermsSet Queries if applicable
     */
    @Override
    public QueryBuilder rewriteTermsSet(TermsSetQueryBuilder termsSetQueryBuilder, Map<String, Object> runtimeMappings) {
        // check if we have a minimum should match script, if it's the case we can't optimize the
        // query
        if (Objects.nonNull(termsSetQueryBuilder.getMinimumShouldMatchScript())) {
            // A minimum-should-match script cannot be checked, so the clause is replaced and
            // flagged.
            this.matchNone = true;
            return new MatchAllQueryBuilder();
        }

        // Both the queried field and the minimum-should-match field are checked; either may be
        // null and is then skipped.
        return rewriteFields(
                termsSetQueryBuilder,
                runtimeMappings,
                Arrays.asList(termsSetField(termsSetQueryBuilder), termsSetQueryBuilder.getMinimumShouldMatchField()));
    }

    /**
     * Rewrite Wildcard Queries if applicable
     */
    @Override
    public QueryBuilder rewriteWildcard(WildcardQueryBuilder wildcardQueryBuilder, Map<String, Object> runtimeMappings) {
        // A wildcard query on a runtime field is replaced; on a mapped field it is kept.
        return rewriteField(wildcardQueryBuilder, runtimeMappings, wildcardQueryBuilder.fieldName());
    }

    private QueryBuilder rewriteField(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings, String field) {
        // Example: with runtime mappings holding rt, a term on rt becomes a flagged match_all and
        // a term on name is returned unchanged; null mappings or a null field also return it
        // unchanged.
        if (Objects.nonNull(runtimeMappings) && Objects.nonNull(field) && runtimeMappings.containsKey(field)) {
            this.matchNone = true;
            return new MatchAllQueryBuilder();
        }
        return queryBuilder;
    }

    /**
     * Stops at the first field found in the runtime mappings; one runtime field is enough to
     * replace the whole clause.
     */
    private QueryBuilder rewriteFields(QueryBuilder queryBuilder, Map<String, Object> runtimeMappings, Collection<String> fields) {
        if (Objects.nonNull(runtimeMappings) && Objects.nonNull(fields)) {
            for (String field : fields) {
                if (Objects.nonNull(field) && runtimeMappings.containsKey(field)) {
                    this.matchNone = true;
                    return new MatchAllQueryBuilder();
                }
            }
        }
        return queryBuilder;
    }
}
