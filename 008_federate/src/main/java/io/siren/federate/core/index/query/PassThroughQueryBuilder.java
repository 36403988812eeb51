/*
 * Builds, sends and parses a multi-condition index join, and holds the shared steps that the other
 * staged-data query builders of the package call. doToQuery first resolves every
 * JoinConditionBuilder against the shard's mappings through resolve. indexJoinQuery then wraps a
 * MultiConditionalIndexJoin in a StagedDataQuery that fetches the staged entry's empty-path
 * partition for each segment, and putInCache stores the result when a cache key is set. resolve
 * picks a condition class from the field's mapped type and the operator, and any other pair throws
 * the QueryShardException built by unsupported.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.index.ShardCacheEntry;
import io.siren.federate.core.index.query.condition.BooleanClauseOperator;
import io.siren.federate.core.index.query.condition.IntJoinCondition;
import io.siren.federate.core.index.query.condition.IpRangeCondition;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.condition.MultiConditionalIndexJoin;
import io.siren.federate.core.index.query.condition.NumericJoinCondition;
import io.siren.federate.core.index.query.condition.OptionalFieldCondition;
import io.siren.federate.core.index.query.condition.RangeCondition;
import io.siren.federate.core.index.query.condition.TermCondition;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.searchcontext.ShardCachingContext;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.lucene.search.Query;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.mapper.DateFieldMapper;
import org.elasticsearch.index.mapper.IpFieldMapper;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryShardException;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Index join on one or more conditions: each row staged for the job, under the empty partition
 * path, is turned into one query per condition, and a document matches when it matches all the
 * queries of one row. The number of lookups is bounded by maxLookups, a negative value meaning no
 * bound.
 */
public class PassThroughQueryBuilder extends AbstractQueryBuilder<PassThroughQueryBuilder>
        implements DataQueryBuilder<PassThroughQueryBuilder> {
    public static final String NAME = "multi_conditional_semi_join";

    static final ParseField CONDITIONS = new ParseField("conditions");
    /**
     * Defaults to -1 in fromXContent when the key is absent.
     */
    static final ParseField MAX_LOOKUPS = new ParseField("max_lookups");

    private final String jobId;
    private final DeweyPath deweyPath;
    private final DataId inputDataId;
    /**
     * Never null or empty, as the constructor checks; doToQuery resolves each element into one
     * JoinCondition.
     */
    private final List<JoinConditionBuilder> conditions;
    private final CacheKey cacheKey;
    private final long maxLookups;

    /**
     * Job id and input data id fail with a NullPointerException naming their key, and a null or
     * empty condition list fails with an IllegalArgumentException. The list is kept as given.
     */
    public PassThroughQueryBuilder(String jobId, DeweyPath deweyPath, DataId inputDataId, List<JoinConditionBuilder> conditions,
                                   CacheKey cacheKey, long maxLookups) {
        this.jobId = Objects.requireNonNull(jobId, "[" + DocIdsQueryBuilder.JOB_ID.getPreferredName() + "] is a required argument");
        this.deweyPath = deweyPath;
        this.inputDataId = Objects.requireNonNull(inputDataId,
                "[" + DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName() + "] is a required argument");
        if (conditions == null || conditions.isEmpty()) {
            throw new IllegalArgumentException("[" + CONDITIONS.getPreferredName() + "] is a required argument");
        }
        this.conditions = conditions;
        this.cacheKey = cacheKey;
        this.maxLookups = maxLookups;
    }

    /**
     * Reads in the order doWriteTo writes: job id, optional path, data id, conditions, optional
     * cache key, maxLookups. The path comes before the data id here, unlike in the other two
     * builders.
     */
    public PassThroughQueryBuilder(StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
        this.deweyPath = in.readOptionalWriteable(DeweyPath::new);
        this.inputDataId = in.readNamedWriteable(DataId.class);
        this.conditions = in.readCollectionAsList(JoinConditionBuilder::new);
        this.cacheKey = in.readOptionalNamedWriteable(CacheKey.class);
        this.maxLookups = in.readLong();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(jobId);
        out.writeOptionalWriteable(deweyPath);
        out.writeNamedWriteable(inputDataId);
        out.writeCollection(conditions);
        out.writeOptionalNamedWriteable(cacheKey);
        out.writeLong(maxLookups);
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

    public List<JoinConditionBuilder> getConditions() {
        return conditions;
    }

    public CacheKey getCacheKey() {
        return cacheKey;
    }

    public long getMaxLookups() {
        return maxLookups;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(DocIdsQueryBuilder.JOB_ID.getPreferredName(), jobId);
        builder.field(DocIdsQueryBuilder.INPUT_DATA_ID.getPreferredName(), (Object) inputDataId);
        if (deweyPath != null) {
            builder.array(DocIdsQueryBuilder.DEWEY_PATH.getPreferredName(), deweyPath.getSegments());
        }
        // Conditions are rendered as an array of their own XContent, and max_lookups is always
        // written, -1 included.
        builder.startArray(CONDITIONS.getPreferredName());
        for (JoinConditionBuilder condition : conditions) {
            condition.toXContent(builder, params);
        }
        builder.endArray();
        builder.field(MAX_LOOKUPS.getPreferredName(), maxLookups);
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    public static PassThroughQueryBuilder fromXContent(XContentParser parser) throws IOException {
        String jobId = null;
        DataId inputDataId = null;
        DeweyPath deweyPath = null;
        List<JoinConditionBuilder> conditions = null;
        long maxLookups = -1;
        float boost = DEFAULT_BOOST;
        String queryName = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // Each value token is assigned by the last field name seen, and unknown names throw. The
        // conditions are parsed with MUST as their boolean clause operator.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (DocIdsQueryBuilder.JOB_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                jobId = parser.text();
            } else if (DocIdsQueryBuilder.INPUT_DATA_ID.match(currentFieldName, parser.getDeprecationHandler())) {
                inputDataId = DataIdentifier.parse(parser);
            } else if (DocIdsQueryBuilder.DEWEY_PATH.match(currentFieldName, parser.getDeprecationHandler())) {
                deweyPath = DocIdsQueryBuilder.parseDeweyPath(parser);
            } else if (CONDITIONS.match(currentFieldName, parser.getDeprecationHandler())) {
                conditions = JoinConditionBuilder.parse(parser, BooleanClauseOperator.MUST);
            } else if (MAX_LOOKUPS.match(currentFieldName, parser.getDeprecationHandler())) {
                maxLookups = parser.longValue();
            } else if (BOOST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                boost = parser.floatValue();
            } else if (NAME_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                queryName = parser.text();
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] query does not support [" + currentFieldName + "]");
            }
        }
        // No cache key is ever parsed; missing conditions fail in the constructor with an
        // IllegalArgumentException.
        return new PassThroughQueryBuilder(jobId, deweyPath, inputDataId, conditions, null, maxLookups).boost(boost).queryName(queryName);
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        // Every condition is resolved before the cache is touched, so an unsupported field or
        // operator throws a QueryShardException and nothing is cached.
        List<JoinCondition> resolved = new ArrayList<>(conditions.size());
        for (JoinConditionBuilder condition : conditions) {
            resolved.add(resolve(context, condition));
        }
        final ShardCachingContext shardContext = NodeShardCachingContext.of(context);
        return putInCache(shardContext, cacheKey, jobId, deweyPath,
                indexJoinQuery(shardContext, NAME, jobId, inputDataId, resolved, maxLookups));
    }

    /**
     * Keeps the query that a join of the job ran on this shard under its cache key, so that the next
     * pages of a point in time find it by the dewey path of the join.
     */
    static Query putInCache(ShardCachingContext shardContext, CacheKey cacheKey, String jobId, DeweyPath deweyPath, Query query) {
        // With a null key the query is only returned; otherwise the entry records the job and
        // dewey path along with the query.
        if (cacheKey != null) {
            shardContext.putCache(cacheKey, new ShardCacheEntry(jobId, deweyPath, query));
        }
        return query;
    }

    /**
     * The query that runs the index join of the given conditions against the rows staged under the
     * empty partition path.
     */
    static Query indexJoinQuery(ShardCachingContext shardContext, String name, String jobId, DataId inputDataId,
                                List<JoinCondition> conditions, long maxLookups) {
        // The staged data can only be reached through a ShardCachingContext.
        final DataStore dataStore = shardContext.getStagingArea().getDataStore();
        // Built once per query and shared by every segment the StagedDataQuery runs on.
        final MultiConditionalIndexJoin join = new MultiConditionalIndexJoin(inputDataId, conditions, maxLookups);
        // The description includes the conditions' string form. The second list repeats name, job,
        // data id and conditions but has no shard id, unlike the one in DocIdsQueryBuilder.
        return new StagedDataQuery(name + "(" + jobId + ", " + inputDataId + ", " + conditions + ")",
                List.of(name, jobId, inputDataId, conditions.toString()),
                leaf -> {
                    // The entry is looked up for each segment rather than at build time, so a
                    // missing entry or a missing empty-path partition reaches join as an empty
                    // Optional instead of throwing here.
                    Optional<DataStore.DataPartition> partition = dataStore.findDataEntry(jobId, inputDataId.getIdentifier())
                            .flatMap(entry -> entry.findPartition(List.of()));
                    return join.join(leaf, partition);
                });
    }

    /**
     * The condition that compares the field of this index, the left field, with the staged column
     * named by the right field. Long and date fields, int fields, ip fields, and keyword fields
     * for an equality, are supported.
     */
    static JoinCondition resolve(SearchExecutionContext context, JoinConditionBuilder condition) {
        final String field = condition.getLeftField();
        final String column = condition.getRightField();
        // Null when the field is not mapped; such a field fails every instanceof test below and
        // ends in unsupported with the "not mapped" message.
        final MappedFieldType fieldType = context.getFieldType(field);
        // Whether the condition has a right bound; it is passed as the last argument of the
        // greater-than and less-than conditions, while EQ and WITHIN do not take it.
        final boolean openBound = condition.hasRightBound();
        // Date fields and long numbers share the numeric conditions. The third argument is true,
        // meaning strict, for GT and LT, and false for GTE and LTE.
        if (fieldType instanceof DateFieldMapper.DateFieldType || isNumber(fieldType, NumberFieldMapper.NumberType.LONG)) {
            JoinCondition resolved = switch (condition.getOperator()) {
                case EQ -> new NumericJoinCondition.EqualJoinCondition(field, column);
                case GT -> new NumericJoinCondition.GreaterThanJoinCondition(field, column, true, openBound);
                case GTE -> new NumericJoinCondition.GreaterThanJoinCondition(field, column, false, openBound);
                case LT -> new NumericJoinCondition.LessThanJoinCondition(field, column, true, openBound);
                case LTE -> new NumericJoinCondition.LessThanJoinCondition(field, column, false, openBound);
                case WITHIN -> new NumericJoinCondition.RangesJoinCondition(field, column);
                default -> throw unsupported(context, condition, fieldType);
            };
            // A left bound wraps only the greater-than and less-than conditions in an
            // OptionalFieldCondition; EQ and WITHIN are returned as resolved even with a left
            // bound. For example, a date field with GTE and a left bound gives an
            // OptionalFieldCondition around a non-strict GreaterThanJoinCondition.
            return condition.hasLeftBound() && resolved instanceof NumericJoinCondition.GreaterThanJoinCondition gt
                    ? new OptionalFieldCondition(gt)
                    : condition.hasLeftBound() && resolved instanceof NumericJoinCondition.LessThanJoinCondition lt
                    ? new OptionalFieldCondition(lt) : resolved;
        } else if (fieldType instanceof RangeFieldMapper.RangeFieldType range && range.rangeType() == RangeType.LONG) {
            return switch (condition.getOperator()) {
                case CONTAINS -> new NumericJoinCondition.ContainsJoinCondition(field, column);
                case INTERSECTS -> new NumericJoinCondition.IntersectsJoinCondition(field, column);
                default -> throw unsupported(context, condition, fieldType);
            };
        } else if (isNumber(fieldType, NumberFieldMapper.NumberType.INTEGER) || isNumber(fieldType, NumberFieldMapper.NumberType.SHORT)
                || isNumber(fieldType, NumberFieldMapper.NumberType.BYTE)) {
            // Integer, short and byte fields share the int conditions. EQ is built as an
            // IntRangeCondition pairing a non-strict less-than and a non-strict greater-than on
            // the same column, both without an open bound, so only the value equal to the column
            // passes both.
            return switch (condition.getOperator()) {
                case EQ -> new RangeCondition.IntRangeCondition(field, new IntJoinCondition.IntLessThanCondition(field, column, false, false),
                        new IntJoinCondition.IntGreaterThanCondition(field, column, false, false));
                case GT -> new IntJoinCondition.IntGreaterThanCondition(field, column, true, openBound);
                case GTE -> new IntJoinCondition.IntGreaterThanCondition(field, column, false, openBound);
                case LT -> new IntJoinCondition.IntLessThanCondition(field, column, true, openBound);
                case LTE -> new IntJoinCondition.IntLessThanCondition(field, column, false, openBound);
                default -> throw unsupported(context, condition, fieldType);
            };
        } else if (fieldType instanceof IpFieldMapper.IpFieldType) {
            // The ip conditions take the staged column first and the field second, the reverse of
            // the numeric ones.
            return switch (condition.getOperator()) {
                case EQ -> new IpRangeCondition.IpExactCondition(column, field);
                case GT -> new IpRangeCondition.IpGreaterCondition(column, field, true, openBound);
                case GTE -> new IpRangeCondition.IpGreaterCondition(column, field, false, openBound);
                case LT -> new IpRangeCondition.IpLessCondition(column, field, true, openBound);
                case LTE -> new IpRangeCondition.IpLessCondition(column, field, false, openBound);
                case WITHIN -> new IpRangeCondition.IpRangeListCondition(column, field);
                default -> throw unsupported(context, condition, fieldType);
            };
        } else if (fieldType instanceof RangeFieldMapper.RangeFieldType range && range.rangeType() == RangeType.IP) {
            return switch (condition.getOperator()) {
                case CONTAINS -> new IpRangeCondition.IpContainsCondition(column, field);
                case INTERSECTS -> new IpRangeCondition.IpIntersectsCondition(column, field);
                default -> throw unsupported(context, condition, fieldType);
            };
        } else if (fieldType instanceof KeywordFieldMapper.KeywordFieldType
                && condition.getOperator() == io.siren.federate.core.index.query.condition.Operator.EQ) {
            return new TermCondition.TermExactCondition(column, field);
        }
        throw unsupported(context, condition, fieldType);
    }

    /**
     * Returned rather than thrown so that the switch arms can throw it; the message names the
     * condition, the field and its type name or its absence.
     */
    private static QueryShardException unsupported(SearchExecutionContext context, JoinConditionBuilder condition,
                                                   MappedFieldType fieldType) {
        return new QueryShardException(context, "[" + NAME + "] does not support the condition " + condition
                + " on field [" + condition.getLeftField() + "]"
                + (fieldType == null ? ", which is not mapped" : " of type " + fieldType.typeName()));
    }

    /**
     * Matches by type name, so each call accepts exactly one numeric type; a field of another
     * NumberType, or any non-number field, gives false.
     */
    private static boolean isNumber(MappedFieldType fieldType, NumberFieldMapper.NumberType type) {
        return fieldType instanceof NumberFieldMapper.NumberFieldType && fieldType.typeName().equals(type.typeName());
    }

    @Override
    protected boolean doEquals(PassThroughQueryBuilder other) {
        // maxLookups and the conditions list take part in equality; boost and query name are
        // compared by the base class.
        return Objects.equals(jobId, other.jobId) && Objects.equals(inputDataId, other.inputDataId)
                && Objects.equals(deweyPath, other.deweyPath) && Objects.equals(conditions, other.conditions)
                && Objects.equals(cacheKey, other.cacheKey) && maxLookups == other.maxLookups;
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(jobId, inputDataId, deweyPath, conditions, cacheKey, maxLookups);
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
