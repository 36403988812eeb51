/*
 * Wraps a query builder so that the Lucene query it builds has its filter weight stored in the
 * shard's query cache whenever the shard caching context supplies one. Parsing, serialization and
 * rewriting pass through to the inner builder and keep boost and name. At toQuery time the inner
 * query is built and wrapped in CachedWeightQuery. That wrapper caches the weight only when scores
 * are not needed, using a policy that accepts every query. Its equality depends only on the inner
 * query, so equal inner queries share cache entries.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.search.FilterWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.apache.lucene.search.QueryCachingPolicy;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Runs the inner query with its matches cached per segment in the query cache of the shard, so
 * that a join repeated in later searches reuses them.
 */
public class CachedQueryBuilder extends AbstractQueryBuilder<CachedQueryBuilder> {
    /**
     * Name used in JSON and as the named writeable name, so the two must stay equal.
     */
    public static final String NAME = "cached_query";

    /**
     * The only field besides boost and _name that the parser accepts.
     */
    static final ParseField QUERY_FIELD = new ParseField("query");

    private final QueryBuilder query;

    /**
     * The inner query is required; a null one fails here with the field name in the message.
     */
    public CachedQueryBuilder(QueryBuilder query) {
        this.query = Objects.requireNonNull(query, "[" + QUERY_FIELD.getPreferredName() + "] is a required argument");
    }

    /**
     * Reads the inner query after the common boost and name, in the order doWriteTo writes it.
     */
    public CachedQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.query = in.readNamedWriteable(QueryBuilder.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(query);
    }

    public QueryBuilder getQuery() {
        return query;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        // Written as {cached_query: {query: {...}, boost, _name}}, the shape fromXContent reads
        // back.
        builder.startObject(NAME);
        builder.field(QUERY_FIELD.getPreferredName());
        query.toXContent(builder, params);
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static CachedQueryBuilder fromXContent(XContentParser parser) throws IOException {
        QueryBuilder query = null;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Reads field tokens up to the end of this query object, remembering the last field name
        // for the value tokens that follow.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token == XContentParser.Token.START_OBJECT && QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                query = parseInnerQueryBuilder(parser);
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                // Unknown fields, and a non-object "query", fail the parse with the token
                // location.
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // A body without "query" reaches the constructor with null and fails its required-argument
        // check.
        return new CachedQueryBuilder(query).boost(boost).queryName(queryName);
    }

    @Override
    protected QueryBuilder doRewrite(QueryRewriteContext context) throws IOException {
        QueryBuilder rewritten = query.rewrite(context);
        // Returning this when nothing changed lets the rewrite loop see a fixed point and stop.
        return rewritten == query ? this : new CachedQueryBuilder(rewritten).boost(boost()).queryName(queryName());
    }

    /**
     * Without a query cache, the inner query runs uncached.
     */
    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        // The inner query is built even without a cache, and in that case it is returned
        // unwrapped.
        final Query inner = query.toQuery(context);
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        if (shardContext.getQueryCache() != null) {
            return new CachedWeightQuery(inner, shardContext.getQueryCache());
        }
        return inner;
    }

    @Override
    protected boolean doEquals(CachedQueryBuilder other) {
        return Objects.equals(query, other.query);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(query);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersions.MINIMUM_COMPATIBLE;
    }

    /**
     * The weight of the inner query, always cached.
     */
    private static final class CachedWeightQuery extends Query {
        /**
         * Accepts every query, so the cache never waits for a query to be used often enough before
         * storing it.
         */
        private static final QueryCachingPolicy ALWAYS = new QueryCachingPolicy() {
            @Override
            public void onUse(Query query) {
            }

            @Override
            public boolean shouldCache(Query query) {
                return true;
            }
        };

        private final Query inner;
        private final QueryCache queryCache;

        CachedWeightQuery(Query inner, QueryCache queryCache) {
            this.inner = inner;
            this.queryCache = queryCache;
        }

        @Override
        public Query rewrite(IndexSearcher searcher) throws IOException {
            // Rewriting keeps the wrapper around the rewritten inner query, so the cached weight
            // still applies after rewrite.
            Query rewritten = searcher.rewrite(inner);
            return rewritten == inner ? this : new CachedWeightQuery(rewritten, queryCache);
        }

        @Override
        public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
            // With scores needed the plain weight is returned, since the cached form only keeps
            // matches and not scores.
            Weight weight = inner.createWeight(searcher, scoreMode, boost);
            // Wrapped, so that the searcher's own query cache, which unwraps a caching weight, keeps this one.
            return scoreMode.needsScores() ? weight : new FilterWeight(queryCache.doCache(weight, ALWAYS)) {};
        }

        @Override
        public void visit(QueryVisitor visitor) {
            // Visitors see the inner query as a required clause of this wrapper.
            inner.visit(visitor.getSubVisitor(org.apache.lucene.search.BooleanClause.Occur.MUST, this));
        }

        @Override
        public String toString(String field) {
            return "cached(" + inner.toString(field) + ")";
        }

        @Override
        public boolean equals(Object obj) {
            // The query cache is not compared, so two wrappers of equal inner queries are equal
            // and have equal hashes.
            return sameClassAs(obj) && inner.equals(((CachedWeightQuery) obj).inner);
        }

        @Override
        public int hashCode() {
            return 31 * classHash() + inner.hashCode();
        }
    }
}
