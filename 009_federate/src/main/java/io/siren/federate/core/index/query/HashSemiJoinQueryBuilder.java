/*
 * Builds a hash semi-join query that keeps documents whose value in one field appears in a staged
 * set of join input, named by a job id and a data id. Instances come from the planner's
 * constructors, from XContent or from the transport stream, and only the planner and the stream
 * carry the Dewey path and cache key. At shard level, doToQuery reaches the data store through the
 * shard caching context. It then picks a numeric or string join query from the field's mapped
 * type, wraps it with caching enabled and hands it to PassThroughQueryBuilder.putInCache under the
 * cache key, job id and path.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.DateFieldMapper;
import org.elasticsearch.index.mapper.IpFieldMapper;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.StringFieldType;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryShardException;
import org.elasticsearch.index.query.SearchExecutionContext;

import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;
import io.siren.federate.core.staging.DataStore;

public class HashSemiJoinQueryBuilder extends AbstractQueryBuilder<HashSemiJoinQueryBuilder>
        implements DataQueryBuilder<HashSemiJoinQueryBuilder> {
    public static final String NAME = "hash_semi_join";

    private static final ParseField FIELD = new ParseField("field");
    private static final ParseField JOB_ID = new ParseField("job_id");
    private static final ParseField INPUT_DATA_ID = new ParseField("input_data_id");

    private final String fieldName;

    /**
     * The one-argument constructor leaves both null until setJobAndInput fills them.
     */
    private String jobId;
    private DataId inputDataId;
    /**
     * Set only by the five-argument constructor or the stream; XContent parsing leaves both null,
     * and neither takes part in equality or hashing.
     */
    private DeweyPath deweyPath;
    private CacheKey cacheKey;

    public HashSemiJoinQueryBuilder(final String field) {
        if (field == null)
            throw new IllegalArgumentException("[" + FIELD.getPreferredName() + "] is a required argument");

        this.fieldName = field;
    }

    public HashSemiJoinQueryBuilder(final String field, final String jobId,
                                    final DataId inputDataId) {
        this(field);

        if (jobId == null)
            throw new IllegalArgumentException("[" + JOB_ID.getPreferredName() + "] is a required argument");

        if (inputDataId == null)
            throw new IllegalArgumentException("[" + INPUT_DATA_ID.getPreferredName() + "] is a required argument");

        this.jobId = jobId;
        this.inputDataId = inputDataId;
    }

    /**
     * The planner's form: the join at the given path is replaced by this query, whose result is
     * cached under the given key.
     */
    public HashSemiJoinQueryBuilder(final String field, final String jobId, final DataId inputDataId,
                                    final DeweyPath deweyPath, final CacheKey cacheKey) {
        this(field, jobId, inputDataId);
        this.deweyPath = deweyPath;
        this.cacheKey = cacheKey;
    }

    /**
     * Reads fields in exactly the order doWriteTo writes them; the path and cache key are optional
     * and may come back null.
     */
    public HashSemiJoinQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.fieldName = in.readString();
        this.jobId = in.readString();
        this.inputDataId = in.readNamedWriteable(DataId.class);
        this.deweyPath = in.readOptionalWriteable(DeweyPath::new);
        this.cacheKey = in.readOptionalNamedWriteable(CacheKey.class);
    }

    /**
     * Unlike the three-argument constructor, it does not check its arguments for null; it returns
     * this so calls can be chained.
     */
    public HashSemiJoinQueryBuilder setJobAndInput(String jobId, DataId inputDataId) {
        this.jobId = jobId;
        this.inputDataId = inputDataId;

        return this;
    }

    public String getJobId() {
        return jobId;
    }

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
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(fieldName);
        out.writeString(jobId);
        out.writeNamedWriteable(inputDataId);
        out.writeOptionalWriteable(deweyPath);
        out.writeOptionalNamedWriteable(cacheKey);
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        // The path and cache key are not written, so a query rebuilt by fromXContent has both
        // null.
        builder.startObject(NAME);
        builder.field(FIELD.getPreferredName(), fieldName);
        builder.field(JOB_ID.getPreferredName(), jobId);
        builder.field(INPUT_DATA_ID.getPreferredName(), inputDataId);
        builder.endObject();
    }

    /**
     * Creates a new {@link HashSemiJoinQueryBuilder} from the query the parser is at, in
     * {@link org.elasticsearch.xcontent.XContent} format.
     *
     * @param parser the parser to read the query from
     * @throws IOException           thrown when reading from the parser fails
     * @throws ParsingException      thrown when unknown field is encountered
     * @throws ParsingException      thrown when unknown field in {@link DataIdentifier} is encountered
     */
    public static HashSemiJoinQueryBuilder fromXContent(final XContentParser parser) throws IOException {

        String field = null;
        String jobId = null;
        DataIdentifier inputDataId = null;

        String currentFieldName = null;
        XContentParser.Token token;

        // Each value token is assigned by the last field name seen; DataIdentifier.parse consumes
        // the input_data_id object up to its END_OBJECT, so the loop resumes at the next field.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                field = parser.text();
            } else if (JOB_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                jobId = parser.text();
            } else if (INPUT_DATA_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                inputDataId = DataIdentifier.parse(parser);
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName
                        + "]");
            }
        }

        // A missing field, job_id or input_data_id makes this constructor throw
        // IllegalArgumentException rather than ParsingException.
        final HashSemiJoinQueryBuilder hashQuery = new HashSemiJoinQueryBuilder(field, jobId, inputDataId);

        return hashQuery;
    }

    @Override
    protected Query doToQuery(final SearchExecutionContext context) throws IOException {
        // The data store that holds the join input can only be reached through
        // ShardCachingContext.
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        final DataStore dataStore = shardContext.getStagingArea().getDataStore();

        final MappedFieldType fieldType = context.getFieldType(fieldName);

        // A field that is not mapped in this shard's index matches nothing instead of failing, so
        // the query can run over indices where only some have the field.
        if (fieldType == null) {
            return new MatchNoDocsQuery();
        }

        final IndexFieldData indexFieldData = context.getForField(fieldType, MappedFieldType.FielddataOperation.SEARCH);

        final Query query = createSemiJoinQuery(context, fieldType, indexFieldData, dataStore);

        // Caching is switched on before the wrapper goes to putInCache, and the query that call
        // returns is what this method returns.
        final CachingQueryWrapper cachingWrapperQuery = new CachingQueryWrapper(query);

        cachingWrapperQuery.enableCaching();

        return PassThroughQueryBuilder.putInCache(shardContext, cacheKey, jobId, deweyPath, cachingWrapperQuery);
    }

    private final Query createSemiJoinQuery(final SearchExecutionContext context, final MappedFieldType fieldType,
                                            final IndexFieldData fieldData, final DataStore dataStore) {
        final Query query;

        // Numeric and date fields both use the long-valued join, since Elasticsearch date doc
        // values are longs; keyword, other string types and IP use the string join, and any other
        // type throws QueryShardException.
        if (fieldType instanceof NumberFieldMapper.NumberFieldType ||
                fieldType instanceof DateFieldMapper.DateFieldType) {
            query = new NumericHashSemiJoinQuery(jobId, inputDataId, dataStore, fieldData);
        } else if (fieldType instanceof KeywordFieldMapper.KeywordFieldType ||
                fieldType instanceof StringFieldType ||
                fieldType instanceof IpFieldMapper.IpFieldType) {
            query = new StringHashSemiJoinQuery(jobId, inputDataId, dataStore, fieldData);
        } else {
            throw new QueryShardException(context,
                    "[" + NAME + "] query does not support field type " + fieldType.typeName());
        }

        return query;
    }

    @Override
    protected boolean doEquals(HashSemiJoinQueryBuilder other) {
        return isEqualTo(other);
    }

    /**
     * Equality covers the field, job id and input id only, the same values doHashCode hashes, so
     * equal builders hash alike.
     */
    protected boolean isEqualTo(HashSemiJoinQueryBuilder other) {
        return Objects.equals(fieldName, other.fieldName) &&
                Objects.equals(jobId, other.jobId) &&
                Objects.equals(inputDataId, other.inputDataId);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(fieldName, jobId, inputDataId);
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersions.MINIMUM_COMPATIBLE;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
