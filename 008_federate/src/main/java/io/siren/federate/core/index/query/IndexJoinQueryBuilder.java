/*
 * Builds, sends and parses an index join on a single equality between a mapped field of the shard
 * and a column of the data a job staged. Serialization, XContent and equality follow the pattern
 * of DocIdsQueryBuilder, reusing its ParseFields and its dewey path parser. On the shard,
 * doToQuery looks up the staged entry and picks the value column. It then hands one EQ condition
 * to PassThroughQueryBuilder: resolve maps it to a condition for the field's type, indexJoinQuery
 * builds the query, and putInCache keeps the query when a cache key is set.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Index join on one equality: a document matches when its field holds one of the values staged
 * for the job under the empty partition path. The staged data holds the join values in its first
 * column that is not one of the internal fields.
 */
public class IndexJoinQueryBuilder extends AbstractQueryBuilder<IndexJoinQueryBuilder> implements DataQueryBuilder<IndexJoinQueryBuilder> {
    public static final String NAME = "index_join";

    static final ParseField FIELD = new ParseField("field");
    /**
     * Names skipped when doToQuery picks the value column from the staged entry's fields.
     */
    static final Set<String> INTERNAL_FIELDS = Set.of("_shard_id", "_segment_id", "_doc_id", "_score");

    private final String fieldName;
    private final String jobId;
    private final DataId inputDataId;
    private final DeweyPath deweyPath;
    /**
     * Null disables caching; fromXContent always passes null.
     */
    private final CacheKey cacheKey;

    /**
     * Field, job id and input data id are required; a missing one fails with a
     * NullPointerException that names its XContent key.
     */
    public IndexJoinQueryBuilder(String fieldName, String jobId, DataId inputDataId, DeweyPath deweyPath, CacheKey cacheKey) {
        this.fieldName = Objects.requireNonNull(fieldName, "[" + FIELD.getPreferredName() + "] is a required argument");
        this.jobId = Objects.requireNonNull(jobId, "[" + DocIdsQueryBuilder.JOB_ID.getPreferredName() + "] is a required argument");
        this.inputDataId = Objects.requireNonNull(inputDataId,
                "[" + DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName() + "] is a required argument");
        this.deweyPath = deweyPath;
        this.cacheKey = cacheKey;
    }

    /**
     * Field order must match doWriteTo: field, job id, data id, optional path, optional cache key.
     */
    public IndexJoinQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.fieldName = in.readString();
        this.jobId = in.readString();
        this.inputDataId = in.readNamedWriteable(DataId.class);
        this.deweyPath = in.readOptionalWriteable(DeweyPath::new);
        this.cacheKey = in.readOptionalNamedWriteable(CacheKey.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(fieldName);
        out.writeString(jobId);
        out.writeNamedWriteable(inputDataId);
        out.writeOptionalWriteable(deweyPath);
        out.writeOptionalNamedWriteable(cacheKey);
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public DataId getInputDataId() {
        return inputDataId;
    }

    @Override
    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    public CacheKey getCacheKey() {
        return cacheKey;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(FIELD.getPreferredName(), fieldName);
        builder.field(DocIdsQueryBuilder.JOB_ID.getPreferredName(), jobId);
        builder.field(DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName(), (Object) inputDataId);
        // The cache key is not rendered, so parsing this output yields a builder without one.
        if (deweyPath != null) {
            builder.array(DocIdsQueryBuilder.DEWEY_PATH.getPreferredName(), deweyPath.getSegments());
        }
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static IndexJoinQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String fieldName = null;
        String jobId = null;
        DataId inputDataId = null;
        DeweyPath deweyPath = null;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Each value token is assigned by the last FIELD_NAME seen; an unknown name throws a
        // ParsingException at its location.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                fieldName = parser.text();
            } else if (DocIdsQueryBuilder.JOB_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                jobId = parser.text();
            } else if (DocIdsQueryBuilder.INPUT_DATA_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                inputDataId = DataIdentifier.parse(parser);
            } else if (DocIdsQueryBuilder.DEWEY_PATH.match(currentFieldName, parser.getDeprecationHandler())) {
                deweyPath = DocIdsQueryBuilder.parseDeweyPath(parser);
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // A missing field, job_id or input_data_id surfaces here as the constructor's
        // NullPointerException.
        return new IndexJoinQueryBuilder(fieldName, jobId, inputDataId, deweyPath, null).boost(boost).queryName(queryName);
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        // The staged data can only be reached through a ShardCachingContext.
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        final DataStore dataStore = shardContext.getStagingArea().getDataStore();
        // The entry must exist when the query is built, unlike the per-segment lookup inside
        // indexJoinQuery; otherwise an IOException naming job and data id is thrown.
        final DataStore.DataEntry entry = dataStore.findDataEntry(jobId, inputDataId.getIdentifier())
                .orElseThrow(() -> new IOException(String.format("Data entry [%s][%s] does not exist.", jobId, inputDataId)));
        // Takes the second name of each staged field, treating null fields as none, and keeps the
        // first name not in INTERNAL_FIELDS. With fields named _shard_id, _doc_id, user_id, name,
        // the column is user_id.
        final String column = Arrays.stream(Objects.requireNonNullElse(entry.getFields(), new ProjectField[0])).map(ProjectField::getName2)
                .filter(name -> INTERNAL_FIELDS.contains(name) == false).findFirst().orElse(null);
        // Without a value column, no document can match.
        if (column == null) {
            // This early return is not put in the cache, even when a cache key is set.
            return new MatchNoDocsQuery();
        }
        // The document field is the left side and the staged column the right. resolve throws a
        // QueryShardException when the field's type has no EQ support, e.g. an unmapped field or a
        // text field.
        final JoinConditionBuilder condition = new JoinConditionBuilder(fieldName, column, Operator.EQ);
        // A maxLookups of -1 leaves the number of lookups unbounded.
        return PassThroughQueryBuilder.putInCache(shardContext, cacheKey, jobId, deweyPath, PassThroughQueryBuilder.indexJoinQuery(shardContext,
                NAME, jobId, inputDataId, List.of(PassThroughQueryBuilder.resolve(context, condition)), -1));
    }

    @Override
    protected boolean doEquals(IndexJoinQueryBuilder other) {
        // Boost and query name are compared by the base class; the field name takes part in
        // equality too.
        return Objects.equals(fieldName, other.fieldName) && Objects.equals(jobId, other.jobId)
                && Objects.equals(inputDataId, other.inputDataId) && Objects.equals(deweyPath, other.deweyPath)
                && Objects.equals(cacheKey, other.cacheKey);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(fieldName, jobId, inputDataId, deweyPath, cacheKey);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersions.MINIMUM_COMPATIBLE;
    }
}
