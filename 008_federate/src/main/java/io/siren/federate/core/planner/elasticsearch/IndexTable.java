/*
 * Exposes a set of concrete Elasticsearch indices to Calcite as a table whose row type has four
 * fixed per-hit columns followed by one column per field in the metadata map. The constructor
 * builds that row type once, derives the runtime-field name set that feeds the statistics, and
 * keeps the search locks and combined version passed in by the caller. getProjectedFields lists
 * projections in the same order as the row type, with the four fixed columns first, so column
 * positions and projected fields line up. Static helpers map mapping type names to planner types
 * and classify internal and metadata field names.
 */
package io.siren.federate.core.planner.elasticsearch;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.FieldMetadataMap;
import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.impl.AbstractTable;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

public class IndexTable extends AbstractTable {
    public static final String SHARD_ID_FIELD = "_shard_id";
    public static final String SEGMENT_ID_FIELD = "_segment_id";
    public static final String DOC_ID_FIELD = "_doc_id";
    public static final String SCORE_FIELD = "_score";
    /**
     * Not final so that setStatistics can replace it; getStatistic returns whatever is stored
     * here.
     */
    private ElasticsearchStatistic statistics;
    private final String[] indices;
    private final long version;
    private final SearchLocks contextIds;
    private final ElasticsearchTypeFactory typeFactory;
    private final Collection<ProjectField> projects;
    private final IndexSecurityHeaders searchClient;
    private final RelProtoDataType rowTypeProto;
    /**
     * Holds only the names of runtime fields, not every projected field.
     */
    private final Set<String> fieldNames;



    public IndexTable(
            PlannerContext context,
            ElasticsearchTypeFactory federateJavaTypeFactory,
            String[] concreteIndexes,
            long version,
            SearchLocks contextIds,
            Map<String, FieldMetadataMap.FieldMetadata> fieldsMetadata,
            Collection<ProjectField> projects) {
        this.projects = projects;
        // The type factory must be assigned before buildRowType runs at the end of the
        // constructor, because buildRowType reads this field.
        this.typeFactory = federateJavaTypeFactory;
        this.indices = concreteIndexes;
        // Keeps the key of each entry whose metadata reports a runtime field; e.g. {a: runtime, b:
        // not runtime} yields {a}.
        this.fieldNames = fieldsMetadata.entrySet().stream()
                .filter(e -> e.getValue().isRuntimeField())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Uses the already assigned indices field and the runtime-field set computed just above.
        this.statistics = new ElasticsearchStatistic(context, indices, fieldNames);
        this.version = version;
        this.contextIds = contextIds;
        this.searchClient = new IndexSecurityHeaders(
                context.getThreadPool(),
                context.getClusterService(),
                context.getIndexNameResolver()
        );
        // The row type is computed once here from the field metadata; an unsupported field type
        // makes plannerTypeOf throw, so the table is never constructed.
        this.rowTypeProto = buildRowType(fieldsMetadata);
    }


    /**
     * Prepends the four per-hit columns in the same order addMetadataFields adds them, so the i-th
     * projected field matches the i-th row-type column.
     */
    public Collection<ProjectField> getProjectedFields() {
        return Stream.concat(
            Stream.of(
                new AliasedProjectField(SHARD_ID_FIELD),
                new AliasedProjectField(SEGMENT_ID_FIELD),
                new AliasedProjectField(DOC_ID_FIELD),
                new AliasedProjectField(SCORE_FIELD)
            ),
            projects.stream()
        ).collect(Collectors.toList());
    }

    public Set<String> getIndexNames() {
        // Passes a copy of the index array, so headersForIndices cannot change this table's
        // indices.
        return searchClient.headersForIndices(getIndices());
    }

    public ElasticsearchStatistic getStatistics() {
        return statistics;
    }

    // only for testing
    @VisibleForTesting
    public void setStatistics(ElasticsearchStatistic statistics) {
        this.statistics = statistics;
    }

    public SearchLocks getContextIds() {
        return contextIds;
    }

    /**
     * The lock names are the node ids held by the search locks given to the constructor.
     */
    public String[] getLockNames() {
        return contextIds.getNodeIds();
    }

    public String[] getIndices() {
        // Returns a copy so callers cannot change the table's index array.
        return Arrays.copyOf(indices, indices.length);
    }

    public long getVersion() {
        return version;
    }

    /**
     * Each row is an Object array; IndexTableFunction reports this as its element type.
     */
    Type getElementClass() {
        return Object[].class;
    }

    /**
     * Matches the mapping type name exactly and case-sensitively; both "keyword" and "string"
     * become the keyword type, and numeric and range types are compared against the Elasticsearch
     * type names. Any other type, such as "text", throws IllegalArgumentException naming the
     * field.
     */
    protected static Class<? extends FieldType2> plannerTypeOf(String field, String type) {
        if (type.equals("_id")) {
            return FieldType2.IdType.class;
        } else if (type.equals("keyword") || type.equals("string")) {
            return FieldType2.KeywordFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.LONG.typeName())) {
            return FieldType2.LongType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.INTEGER.typeName())) {
            return FieldType2.IntegerType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.DOUBLE.typeName())) {
            return FieldType2.DoubleType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.FLOAT.typeName())) {
            return FieldType2.FloatType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.SHORT.typeName())) {
            return FieldType2.ShortType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.HALF_FLOAT.typeName())) {
            return FieldType2.HalfFloatType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.BYTE.typeName())) {
            return FieldType2.ByteType.class;
        } else if (type.equals("date")) {
            return FieldType2.DateType.class;
        } else if (type.equals("ip")) {
            return FieldType2.IpType.class;
        } else if (type.equals("binary")) {
            return FieldType2.BinaryType.class;
        } else if (type.equals("boolean")) {
            return FieldType2.BooleanType.class;
        } else if (type.equals(RangeType.LONG.typeName())) {
            return FieldType2.LongRangeType.class;
        } else if (type.equals(RangeType.INTEGER.typeName())) {
            return FieldType2.IntegerRangeType.class;
        } else if (type.equals(RangeType.IP.typeName())) {
            return FieldType2.IpRangeType.class;
        } else if (type.equals(RangeType.DATE.typeName())) {
            return FieldType2.DateRangeType.class;
        } else if ("federate_object".equals(type)) {
            return FieldType2.ObjectType.class;
        }
        throw new IllegalArgumentException("Unable to project field " + field
                + " with unsupported type " + type);
    }

    /**
     * Adds the columns in the order _shard_id (integer), _segment_id (short), _doc_id (integer),
     * _score (float); getProjectedFields relies on this order.
     */
    private void addMetadataFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
        fieldInfo.add(SHARD_ID_FIELD, typeFactory.createJavaType(FieldType2.IntegerType.class));
        fieldInfo.add(SEGMENT_ID_FIELD, typeFactory.createJavaType(FieldType2.ShortType.class));
        fieldInfo.add(DOC_ID_FIELD, typeFactory.createJavaType(FieldType2.IntegerType.class));
        fieldInfo.add(SCORE_FIELD, typeFactory.createJavaType(FieldType2.FloatType.class));
    }


    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return this.rowTypeProto.apply(relDataTypeFactory);
    }

    /**
     * Builds the type with this table's own factory: the four per-hit columns first, then each
     * field in the map's iteration order.
     */
    private RelProtoDataType buildRowType(Map<String, FieldMetadataMap.FieldMetadata> fieldTypes) {
        RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
        addMetadataFields(fieldInfo, typeFactory);
        for (Map.Entry<String, FieldMetadataMap.FieldMetadata> entry : fieldTypes.entrySet()) {
            Class<? extends FieldType2> plannerType = plannerTypeOf(entry.getKey(), entry.getValue().getType());
            fieldInfo.add(entry.getKey(), typeFactory.createIndexedFieldType(plannerType, entry.getValue()));
        }
        // getRowType applies this stored prototype to whatever factory the caller passes, so the
        // field list is not rebuilt.
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(this.getIndices()) + "}";
    }

    /**
     * Only the shard, segment and doc id columns count as internal; _score does not.
     */
    public static boolean isInternalField(String field) {
        switch (field) {
            case SHARD_ID_FIELD:
            case SEGMENT_ID_FIELD:
            case DOC_ID_FIELD:
                return true;
            default:
                return false;
        }
    }

    public Set<String> getFieldNames() {
        return this.fieldNames;
    }

    /**
     * A field is treated as metadata if it is one of the internal columns or if Elasticsearch's
     * mapper service reports it as a metadata field.
     */
    public static boolean isMetadataField(String field) {
        if (IndexTable.isInternalField(field)) {
            return true;
        }
        return org.elasticsearch.index.mapper.MapperService.isMetadataFieldStatic(field);
    }

    @Override
    public Statistic getStatistic() {
        return getStatistics();
    }

}
