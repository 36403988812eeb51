/*
 * Exposes a set of concrete Elasticsearch indices as a Calcite table whose row type is built once,
 * in the constructor, from per-field metadata. The row always starts with four metadata columns
 * (shard id, segment id, document id and score), followed by one column per metadata entry. Each
 * entry's type name is mapped to a ColumnType class by resolvePlannerType and then to a Calcite
 * field type by the federate type factory, so an unsupported type makes construction fail.
 * Statistics come from a SearchStatistics built over the same indices, can be replaced later, and
 * are what Calcite sees through getStatistic.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.index.metadata.FieldMetadata;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFactory.FieldInfoBuilder;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.impl.AbstractTable;
import org.elasticsearch.index.mapper.NumberFieldMapper.NumberType;
import org.elasticsearch.index.mapper.RangeType;
import org.elasticsearch.indices.IndicesModule;

/** Table based on an Elasticsearch index. */
public class IndexTable extends AbstractTable {
    /** Meta fields added automatically to this index table. These are used to tie a row to its origin document */
    public static final String SHARD_ID = "_shard_id";
    public static final String SEGMENT_ID = "_segment_id";
    public static final String DOC_ID = "_doc_id";
    public static final String SCORE = "_score";

    private final Collection<Projection> projects;
    private final FederateJavaTypeFactory federateJavaTypeFactory;
    private final String[] concreteIndexes;
    /**
     * Not final because setStatistics can swap it after construction; getStatistic reads it on
     * each call, so the planner sees the replacement.
     */
    private SearchStatistics statistics;
    private final long version;
    private final ContextIds contextIds;
    private final FieldNameLookup mappingCache;
    /**
     * Built once from the constructor's metadata; getRowType only applies it, so later mapping
     * changes are not reflected in this table.
     */
    private final RelProtoDataType rowProtoType;

    public IndexTable(PlannerContext context,
                      FederateJavaTypeFactory federateJavaTypeFactory,
                      String[] concreteIndexes,
                      long version,
                      ContextIds contextIds,
                      Map<String, FieldMetadata> fieldsMetadata,
                      Collection<Projection> projects) {
        this.projects = projects;
        this.federateJavaTypeFactory = federateJavaTypeFactory;
        this.concreteIndexes = concreteIndexes;
        // createStatistics is overridable and runs inside this constructor, so a subclass override
        // executes before that subclass's own fields are assigned.
        this.statistics = createStatistics(context, concreteIndexes, fieldsMetadata);
        this.version = version;
        this.contextIds = contextIds;
        this.mappingCache = new FieldNameLookup(context.getThreadPool(), context.getClusterService(),
            context.getIndexNameExpressionResolver());
        this.rowProtoType = buildRowType(fieldsMetadata);
    }

    protected SearchStatistics createStatistics(PlannerContext context, String[] concreteIndexes, Map<String, FieldMetadata>
        fieldsMetadata) {
        // Only the names of runtime fields are passed on; SearchStatistics uses them to filter
        // with match-all instead of an exists query for those fields.
        final Set<String> runtimeFields = fieldsMetadata.entrySet().stream()
            .filter(e -> e.getValue().isRuntimeField())
            .map(e -> e.getKey())
            .collect(Collectors.toSet());
        return new SearchStatistics(context, concreteIndexes, runtimeFields);
    }

    public Collection<Projection> getAllProjections() {
        // The metadata projections come first, in the same order as addMetadataFields, followed by
        // the caller's projections; a new list is built on every call.
        Stream<AliasedField> metadataProjections = Stream.of(
            new AliasedField(SHARD_ID),
            new AliasedField(SEGMENT_ID),
            new AliasedField(DOC_ID),
            new AliasedField(SCORE));

        return Stream.concat(metadataProjections, projects.stream()).collect(Collectors.toList());
    }

    public Set<String> getFieldNames() {
        // Field names come from the FieldNameLookup for the concrete indices, not from the
        // metadata map given to the constructor.
        return mappingCache.lookupFieldNames(getConcreteIndexes());
    }

    public SearchStatistics getStatistics() {
        return statistics;
    }

    /** allow overriding the statistics (usually in test contexts) */
    @VisibleForTesting
    public void setStatistics(SearchStatistics statistics) {
        this.statistics = statistics;
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public String[] getContextNames() {
        return contextIds.getNames();
    }

    public String[] getConcreteIndexes() {
        // Returns a copy, so a caller editing the array cannot change the indices this table and
        // its statistics target.
        return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
    }

    public long getVersion() {
        return version;
    }

    Type getRowJavaType() {
        return Object[].class;
    }

    /**
     * Matches the exact type name string: "keyword" and "string" both give KeywordType, and the
     * numeric and range names come from Elasticsearch's NumberType and RangeType enums; anything
     * else, for example "text", throws with the field name in the message, and a null type name
     * throws NullPointerException.
     */
    protected static Class<? extends ColumnType> resolvePlannerType(String fieldName, String typeName) {
        if (typeName.equals("_id")) {
            return ColumnType.IdType.class;
        } else if (typeName.equals("keyword") || typeName.equals("string")) {
            return ColumnType.KeywordType.class;
        } else if (typeName.equals(NumberType.LONG.typeName())) {
            return ColumnType.LongType.class;
        } else if (typeName.equals(NumberType.INTEGER.typeName())) {
            return ColumnType.IntegerType.class;
        } else if (typeName.equals(NumberType.DOUBLE.typeName())) {
            return ColumnType.DoubleType.class;
        } else if (typeName.equals(NumberType.FLOAT.typeName())) {
            return ColumnType.FloatType.class;
        } else if (typeName.equals(NumberType.SHORT.typeName())) {
            return ColumnType.ShortType.class;
        } else if (typeName.equals(NumberType.HALF_FLOAT.typeName())) {
            return ColumnType.HalfFloatType.class;
        } else if (typeName.equals(NumberType.BYTE.typeName())) {
            return ColumnType.ByteType.class;
        } else if (typeName.equals("date")) {
            return ColumnType.DateType.class;
        } else if (typeName.equals("ip")) {
            return ColumnType.IpType.class;
        } else if (typeName.equals("binary")) {
            return ColumnType.BinaryType.class;
        } else if (typeName.equals("boolean")) {
            return ColumnType.BooleanType.class;
        } else if (typeName.equals(RangeType.LONG.typeName())) {
            return ColumnType.LongRangeType.class;
        } else if (typeName.equals(RangeType.INTEGER.typeName())) {
            return ColumnType.IntegerRangeType.class;
        } else if (typeName.equals(RangeType.IP.typeName())) {
            return ColumnType.IpRangeType.class;
        } else if (typeName.equals(RangeType.DATE.typeName())) {
            return ColumnType.DateRangeType.class;
        } else {
            throw new IllegalArgumentException(String.format("Unable to project field %s with unsupported type %s", fieldName, typeName));
        }
    }

    /**
     * These four columns are added before any mapped field, so they always occupy row positions 0
     * to 3 with types integer, short, integer and float.
     */
    private void addMetadataFields(FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
        fieldInfo.add(SHARD_ID, typeFactory.createJavaType(ColumnType.IntegerType.class));
        fieldInfo.add(SEGMENT_ID, typeFactory.createJavaType(ColumnType.ShortType.class));
        fieldInfo.add(DOC_ID, typeFactory.createJavaType(ColumnType.IntegerType.class));
        fieldInfo.add(SCORE, typeFactory.createJavaType(ColumnType.FloatType.class));
    }

    @Override
    public RelDataType getRowType(final RelDataTypeFactory relDataTypeFactory) {
        // The prebuilt row type is reused through the proto for whichever type factory Calcite
        // passes in.
        return rowProtoType.apply(relDataTypeFactory);
    }

    private RelProtoDataType buildRowType(Map<String, FieldMetadata> fieldTypes) {
        FieldInfoBuilder fieldInfo = federateJavaTypeFactory.builder();
        addMetadataFields(fieldInfo, federateJavaTypeFactory);
        // Mapped columns follow the metadata map's iteration order; a reserved name in the map is
        // added as given.
        for (final Entry<String, FieldMetadata> entry : fieldTypes.entrySet()) {
            final Class<? extends ColumnType> plannerType = resolvePlannerType(entry.getKey(), entry.getValue().getType());
            fieldInfo.add(entry.getKey(), federateJavaTypeFactory.createFieldType(plannerType, entry.getValue().getElementType(),
                entry.getValue().isNullable(), entry.getValue().isRuntimeField()));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getConcreteIndexes()) + '}';
    }

    /**
     * Only the three ids that locate a document count as metadata here; "_score" returns false.
     */
    public static boolean isMetadataField(String fieldName) {
        switch (fieldName) {
            case SHARD_ID:
            case SEGMENT_ID:
            case DOC_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * A name is reserved if it is one of this table's document ids, any built-in Elasticsearch
     * metadata field, or "_size".
     */
    public static boolean isReservedField(final String fieldName) {
        if (isMetadataField(fieldName)) {
            return true;
        }

        if (IndicesModule.getBuiltInMetadataFields().contains(fieldName)) {
            return true;
        }

        return fieldName.equals("_size");
    }

    @Override
    public Statistic getStatistic() {
        return getStatistics();
    }
}
