/*
 * Builds, sends and parses a query that matches the documents of a shard whose ids a join staged
 * for each segment. doWriteTo writes the builder to the wire and the StreamInput constructor reads
 * it back; doXContent renders it and fromXContent parses it. On the shard, doToQuery wraps a
 * per-segment loader in a StagedDataQuery and, when a cache key is set, stores it through
 * PassThroughQueryBuilder.putInCache. For each segment the loader reads the staged partition
 * [shard id, segment ord], and matchingDocs turns its _doc_id column into a bit set.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;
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
 * Matches the documents whose ids were staged for this shard by a join: the rows staged under the
 * path [shard id, segment] hold the ids of the matching documents of that segment in the
 * _doc_id column.
 */
public class DocIdsQueryBuilder extends AbstractQueryBuilder<DocIdsQueryBuilder> implements DataQueryBuilder<DocIdsQueryBuilder> {
    public static final String NAME = "doc_ids";

    /**
     * Field names shared with IndexJoinQueryBuilder and PassThroughQueryBuilder, which use them
     * for the same keys in their own XContent and error messages.
     */
    static final ParseField JOB_ID = new ParseField("job_id");
    static final ParseField INPUT_DATA_ID = new ParseField("input_data_id");
    static final ParseField DEWEY_PATH = new ParseField("dewey_path");
    /**
     * Column of the staged rows that matchingDocs reads; any other columns of the batches are
     * ignored.
     */
    private static final String DOC_ID_COLUMN = "_doc_id";

    private final String jobId;
    private final DataId inputDataId;
    private final DeweyPath deweyPath;
    /**
     * Key under which doToQuery keeps the built query in the shard cache; null skips caching.
     * fromXContent always leaves it null, so only builders made in code or read from the wire
     * carry one.
     */
    private final CacheKey cacheKey;

    /**
     * Job id and input data id are required and fail fast with a NullPointerException naming the
     * field; dewey path and cache key may be null.
     */
    public DocIdsQueryBuilder(String jobId, DataId inputDataId, DeweyPath deweyPath, CacheKey cacheKey) {
        this.jobId = Objects.requireNonNull(jobId, "[" + JOB_ID.getPreferredName() + "] is a required argument");
        this.inputDataId = Objects.requireNonNull(inputDataId, "[" + INPUT_DATA_ID.getPreferredName() + "] is a required argument");
        this.deweyPath = deweyPath;
        this.cacheKey = cacheKey;
    }

    /**
     * Reads the fields in the order doWriteTo writes them: job id, data id, then the optional path
     * and the optional named cache key. Changing one side without the other breaks the wire
     * format.
     */
    public DocIdsQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
        this.inputDataId = in.readNamedWriteable(DataId.class);
        this.deweyPath = in.readOptionalWriteable(DeweyPath::new);
        this.cacheKey = in.readOptionalNamedWriteable(CacheKey.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(jobId);
        out.writeNamedWriteable(inputDataId);
        out.writeOptionalWriteable(deweyPath);
        out.writeOptionalNamedWriteable(cacheKey);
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
        builder.field(JOB_ID.getPreferredName(), jobId);
        // The cast selects the Object overload of field, so the builder renders the data id by its
        // runtime type.
        builder.field(INPUT_DATA_ID.getPreferredName(), (Object) inputDataId);
        // The path is written only when set, and the cache key is never rendered, so a round trip
        // through XContent drops the cache key.
        if (deweyPath != null) {
            builder.array(DEWEY_PATH.getPreferredName(), deweyPath.getSegments());
        }
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static DocIdsQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String jobId = null;
        DataId inputDataId = null;
        DeweyPath deweyPath = null;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Reads until the end of the query object. A FIELD_NAME token sets the current name, and
        // the next value token is assigned by that name; a name not listed raises a
        // ParsingException at its location.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (JOB_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                jobId = parser.text();
            } else if (INPUT_DATA_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                inputDataId = DataIdentifier.parse(parser);
            } else if (DEWEY_PATH.match(currentFieldName, parser.getDeprecationHandler())) {
                deweyPath = parseDeweyPath(parser);
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // A missing job_id or input_data_id surfaces here as the constructor's
        // NullPointerException.
        return new DocIdsQueryBuilder(jobId, inputDataId, deweyPath, null).boost(boost).queryName(queryName);
    }

    /**
     * Reads the array of segments the parser is at.
     */
    static DeweyPath parseDeweyPath(XContentParser parser) throws IOException {
        // Expects the parser at START_ARRAY and consumes up to the matching END_ARRAY, so an empty
        // array yields an empty path; for example [0, 2] gives the segments 0 and 2.
        if (parser.currentToken() != XContentParser.Token.START_ARRAY) {
            throw new ParsingException(parser.getTokenLocation(), "[" + DEWEY_PATH.getPreferredName() + "] must be an array");
        }
        List<Integer> segments = new ArrayList<>();
        while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
            segments.add(parser.intValue());
        }
        return new DeweyPath(segments.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        // The staged data can only be reached through a ShardCachingContext.
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        // The reader is made once per query, while the lambda below runs once per segment. Each
        // segment therefore loads only its own staged partition, named by the shard id and the
        // segment ord as strings, e.g. ["3", "0"] for the first segment of shard 3.
        final DataStoreReader reader = new DataStoreReader(shardContext.getStagingArea().getDataStore());
        final String shardId = Integer.toString(context.getShardId());
        // The second list given to StagedDataQuery holds name, job, data id and shard id but not
        // the segment, while the description string holds only name, job and data id.
        return PassThroughQueryBuilder.putInCache(shardContext, cacheKey, jobId, deweyPath,
                new StagedDataQuery(NAME + "(" + jobId + ", " + inputDataId + ")", List.of(NAME, jobId, inputDataId, shardId),
                leaf -> matchingDocs(reader.getDataPartition(jobId, inputDataId, List.of(shardId, Integer.toString(leaf.ord))), leaf)));
    }

    /**
     * Ids outside the segment, or null, are skipped.
     */
    private static BitSetIterator matchingDocs(Partition partition, LeafReaderContext leaf) {
        // The bit set is sized to the segment's maxDoc, so valid ids run from 0 to maxDoc - 1.
        final int maxDoc = leaf.reader().maxDoc();
        final FixedBitSet docs = new FixedBitSet(maxDoc);
        final NullableUInt8Holder holder = new NullableUInt8Holder();
        long count = 0;
        for (Batch batch : partition) {
            ValueVector ids = batch.getVectorByName(DOC_ID_COLUMN);
            for (int i = 0; i < ids.size(); i++) {
                ids.getValue(i, holder);
                // Skips null ids, negative ids and ids at or past maxDoc. getAndSet returns the
                // previous bit, so a duplicate id is counted once. With maxDoc 10 and ids [3, 3,
                // 12, null], only bit 3 is set and count is 1.
                if (holder.isSet != 0 && holder.value >= 0 && holder.value < maxDoc && docs.getAndSet((int) holder.value) == false) {
                    count++;
                }
            }
        }
        // Returns null instead of an empty iterator when no id was set; otherwise count, the
        // number of distinct set bits, is passed as the iterator's cost.
        return count == 0 ? null : new BitSetIterator(docs, count);
    }

    @Override
    protected boolean doEquals(DocIdsQueryBuilder other) {
        // Boost and query name are compared by AbstractQueryBuilder. The cache key is part of
        // equality, so two builders that differ only in it are not equal.
        return Objects.equals(jobId, other.jobId) && Objects.equals(inputDataId, other.inputDataId)
                && Objects.equals(deweyPath, other.deweyPath) && Objects.equals(cacheKey, other.cacheKey);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(jobId, inputDataId, deweyPath, cacheKey);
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
