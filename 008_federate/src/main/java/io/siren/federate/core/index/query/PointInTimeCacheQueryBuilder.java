/*
 * Resolves a Lucene query stored under a string id in the search's caching context, so a later
 * page of a point in time search reuses a join's cached matches. The id is the builder's only
 * state. It travels over the transport stream after the base boost and name, and is rendered and
 * parsed as {"pit_cache_query": {"cache_id": ..., "boost": ..., "_name": ...}}. Equality and hash
 * depend on it alone. The lookup happens only when the builder is turned into a query on a shard,
 * and it fails there if nothing is cached under the id.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.search.Query;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryShardException;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Matches the documents of a join whose result was cached in the point in time of the search,
 * when the next page of a point in time search is requested.
 */
public class PointInTimeCacheQueryBuilder extends AbstractQueryBuilder<PointInTimeCacheQueryBuilder> {
    /**
     * Used both as the JSON object key and as the writeable name returned for stream form.
     */
    public static final String NAME = "pit_cache_query";

    static final ParseField CACHE_ID = new ParseField("cache_id");

    private final String cacheId;

    public PointInTimeCacheQueryBuilder(String cacheId) {
        // A null id is refused here, so a body without cache_id ends in a NullPointerException
        // carrying this message.
        this.cacheId = Objects.requireNonNull(cacheId, "[" + CACHE_ID.getPreferredName() + "] is a required argument");
    }

    public PointInTimeCacheQueryBuilder(StreamInput in) throws IOException {
        // super(in) consumes boost and query name first, so cacheId must be read last, mirroring
        // doWriteTo, which the base class calls after writing them.
        super(in);
        this.cacheId = in.readString();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(CACHE_ID.getPreferredName(), cacheId);
        // Writes boost and _name next to the id so fromXContent can restore them.
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static PointInTimeCacheQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String cacheId = null;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Reads up to the query's closing brace; each value token belongs to the last field name
        // seen.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (CACHE_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                cacheId = parser.text();
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                // Any other key is rejected rather than ignored.
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // cacheId is still null when the body lacks cache_id, and the constructor then throws.
        return new PointInTimeCacheQueryBuilder(cacheId).boost(boost).queryName(queryName);
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) {
        // The cached results can only be reached through a ShardCachingContext.
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        // An empty result from findQuery and a null from getQuery both become null here, so both
        // fail the same way below.
        final Query query = shardContext.findQuery().map(cached -> cached.getQuery(cacheId)).orElse(null);
        if (query == null) {
            // An unknown or expired id is an error on the shard rather than a query that silently
            // matches nothing.
            throw new QueryShardException(context, "[" + NAME + "] no result is cached under [" + cacheId + "] in this point in time");
        }
        return query;
    }

    @Override
    protected boolean doEquals(PointInTimeCacheQueryBuilder other) {
        // The base class compares boost and query name; only the id is added, and doHashCode
        // hashes the same field.
        return Objects.equals(cacheId, other.cacheId);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(cacheId);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        // No version gate: any transport version the cluster still accepts can carry this query.
        return TransportVersions.MINIMUM_COMPATIBLE;
    }
}
