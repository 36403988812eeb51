/*
 * Query builder that matches documents whose field equals one of the values a job staged under an
 * input data id. It is carried between nodes by doWriteTo and the stream constructor, and between
 * JSON and objects by doXContent and fromXContent. On a shard, doToQuery reads the staged
 * partition from the shard's staging area and builds an index join on one equality condition. That
 * join is stored through PassThroughQueryBuilder under the optional cache key. Alternatively,
 * rewriteWithStagedData reads the same partition on this node and returns a terms query. It fails
 * once the number of distinct staged values exceeds maxValues.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

import io.siren.federate.core.support.VarBinaryHolders;

/**
 * Matches the documents whose field holds one of the values staged for the job, at most
 * maxValues of them. On a shard it runs as an index join on the staged data; where the data is
 * staged, it can be rewritten to a plain terms query on the staged values, for a target that
 * cannot read the staged data.
 */
public class DataTermsQueryBuilder extends AbstractQueryBuilder<DataTermsQueryBuilder> implements DataQueryBuilder<DataTermsQueryBuilder> {
    /**
     * Name used in JSON and as the named writeable name.
     */
    public static final String NAME = "data_terms";

    /**
     * Limit on distinct staged values checked by rewriteWithStagedData; doToQuery does not read
     * it.
     */
    static final ParseField MAX_VALUES_FIELD = new ParseField("max_values");

    /**
     * Parameter names are shared with IndexJoinQueryBuilder and DocIdsQueryBuilder, so the JSON
     * keys match those queries.
     */
    private final String fieldName;
    private final String jobId;
    private final DataId inputDataId;
    /**
     * Defaults to Integer.MAX_VALUE when parsed from JSON without max_values.
     */
    private final int maxValues;
    /**
     * Optional; it is serialized only when present and is passed to the cache on the shard.
     */
    private final DeweyPath deweyPath;
    /**
     * Optional and never set from JSON, where fromXContent passes null; it is part of equality.
     */
    private final CacheKey cacheKey;

    public DataTermsQueryBuilder(String fieldName, String jobId, DataId inputDataId, int maxValues, DeweyPath deweyPath,
                                 CacheKey cacheKey) {
        // Field, job and input data id are required; dewey path and cache key may be null.
        this.fieldName = Objects.requireNonNull(fieldName, "[" + IndexJoinQueryBuilder.FIELD.getPreferredName() + "] is a required argument");
        this.jobId = Objects.requireNonNull(jobId, "[" + DocIdsQueryBuilder.JOB_ID.getPreferredName() + "] is a required argument");
        this.inputDataId = Objects.requireNonNull(inputDataId,
                "[" + DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName() + "] is a required argument");
        this.maxValues = maxValues;
        this.deweyPath = deweyPath;
        this.cacheKey = cacheKey;
    }

    public DataTermsQueryBuilder(StreamInput in) throws IOException {
        // Reads in the same order doWriteTo writes: field, job, data id, maxValues, then the two
        // optional values.
        super(in);
        this.fieldName = in.readString();
        this.jobId = in.readString();
        this.inputDataId = in.readNamedWriteable(DataId.class);
        this.maxValues = in.readVInt();
        this.deweyPath = in.readOptionalWriteable(DeweyPath::new);
        this.cacheKey = in.readOptionalNamedWriteable(CacheKey.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(fieldName);
        out.writeString(jobId);
        out.writeNamedWriteable(inputDataId);
        // Written as a variable-length int, so small limits take few bytes.
        out.writeVInt(maxValues);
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

    public int getMaxValues() {
        return maxValues;
    }

    /**
     * A terms query on the field with the staged values, read from the staging area of this node.
     * Numbers are read from numeric columns and strings from binary ones.
     *
     * @throws IOException when the job has no staged data of that id
     * @throws ElasticsearchException when more than maxValues values are staged
     */
    public QueryBuilder rewriteWithStagedData(DataStagingService stagingService) throws IOException {
        // The empty key list reads the whole staged data of the job, not one shard's segment as
        // the runtime fields do.
        final Partition partition = new DataStoreReader(stagingService.getDataStore()).getDataPartition(jobId, inputDataId, List.of());
        // A linked set drops duplicates and keeps first-seen order, so repeated values count once
        // against maxValues.
        final Set<Object> values = new LinkedHashSet<>();
        final NullableUInt8Holder number = new NullableUInt8Holder();
        final NullableVarBinaryHolder binary = new NullableVarBinaryHolder();
        // A single BytesRef is reused for every binary row; the string is built at once, so later
        // rows do not change earlier values.
        final BytesRef bytes = new BytesRef();
        for (Batch batch : partition) {
            // Only the first vector of each batch is read, and whether it is binary is decided
            // again for each batch.
            ValueVector vector = batch.getVector(0);
            boolean isBinary = vector.getVectorType() == VectorType.BINARY;
            for (int i = 0; i < vector.size(); i++) {
                if (isBinary) {
                    vector.readNullableVarBinary(i, binary);
                    // Null rows are skipped for both kinds of vector and never reach the set.
                    if (binary.isSet != 0) {
                        VarBinaryHolders.copyToBytesRef(binary, bytes);
                        values.add(bytes.utf8ToString());
                    }
                } else {
                    vector.getValue(i, number);
                    if (number.isSet != 0) {
                        values.add(number.value);
                    }
                }
                // Checked after every row. Example with maxValues 2 and rows "a", "a", "b", "c":
                // the set reaches a then b, and fails on "c" at size 3.
                if (values.size() > maxValues) {
                    throw new ElasticsearchStatusException("[{}] more than [{}] values are staged for [{}][{}]", RestStatus.BAD_REQUEST,
                            NAME, maxValues, jobId, inputDataId);
                }
            }
        }
        // Boost and name carry over to the terms query, so scoring and named matches stay the
        // same.
        return new TermsQueryBuilder(fieldName, values).boost(boost()).queryName(queryName());
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(IndexJoinQueryBuilder.FIELD.getPreferredName(), fieldName);
        builder.field(DocIdsQueryBuilder.JOB_ID.getPreferredName(), jobId);
        // Cast so that the data id is written as an object value and not through another overload.
        builder.field(DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName(), (Object) inputDataId);
        builder.field(MAX_VALUES_FIELD.getPreferredName(), maxValues);
        // The dewey path is written only when present, and cacheKey is never written, so a JSON
        // round trip loses it.
        if (deweyPath != null) {
            builder.array(DocIdsQueryBuilder.DEWEY_PATH.getPreferredName(), deweyPath.getSegments());
        }
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static DataTermsQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String fieldName = null;
        String jobId = null;
        DataId inputDataId = null;
        int maxValues = Integer.MAX_VALUE;
        DeweyPath deweyPath = null;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Same token loop as the other query parsers: field names are remembered and each value is
        // matched against the known names.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (IndexJoinQueryBuilder.FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                fieldName = parser.text();
            } else if (DocIdsQueryBuilder.JOB_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                jobId = parser.text();
            } else if (DocIdsQueryBuilder.INPUT_DATA_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                // The data id is parsed from its JSON form by DataIdentifier.
                inputDataId = DataIdentifier.parse(parser);
            } else if (MAX_VALUES_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                maxValues = parser.intValue();
            } else if (DocIdsQueryBuilder.DEWEY_PATH.match(currentFieldName, parser.getDeprecationHandler())) {
                deweyPath = DocIdsQueryBuilder.parseDeweyPath(parser);
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                // Unknown fields fail the parse with the token location.
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // Missing field, job or data id fail in the constructor with the name of the missing
        // parameter.
        return new DataTermsQueryBuilder(fieldName, jobId, inputDataId, maxValues, deweyPath, null).boost(boost).queryName(queryName);
    }

    /**
     * On a shard, the staged values are joined with the field like an index join on one equality.
     */
    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        // The staged data comes from the shard's staging area, so the job must have staged it on
        // this node.
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        final Partition partition = new DataStoreReader(shardContext.getStagingArea().getDataStore())
                .getDataPartition(jobId, inputDataId, List.of());
        // The document field is joined for equality with the first field of the staged partition.
        final JoinConditionBuilder condition = new JoinConditionBuilder(fieldName, partition.getFields()[0].getName2(), Operator.EQ);
        // The index join gets the one resolved condition and is stored through
        // PassThroughQueryBuilder under the cache key, job and dewey path.
        return PassThroughQueryBuilder.putInCache(shardContext, cacheKey, jobId, deweyPath, PassThroughQueryBuilder.indexJoinQuery(shardContext,
                NAME, jobId, inputDataId, List.of(PassThroughQueryBuilder.resolve(context, condition)), -1));
    }

    @Override
    protected boolean doEquals(DataTermsQueryBuilder other) {
        // Every field, including the optional dewey path and cache key, takes part, so builders
        // that differ only in cache key are not equal.
        return Objects.equals(fieldName, other.fieldName) && Objects.equals(jobId, other.jobId)
                && Objects.equals(inputDataId, other.inputDataId) && maxValues == other.maxValues
                && Objects.equals(deweyPath, other.deweyPath) && Objects.equals(cacheKey, other.cacheKey);
    }

    @Override
    protected int doHashCode() {
        // Hashes the same fields that doEquals compares, keeping equal builders with equal hashes.
        return Objects.hash(fieldName, jobId, inputDataId, maxValues, deweyPath, cacheKey);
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
