/*
 * Exposes a set of concrete Elasticsearch indices to Calcite as a table whose rows are Object
 * arrays. The constructor derives the runtime field names from the field metadata, builds
 * TableStatistics for the planner's cost questions, and fixes the row type once: four system
 * columns followed by one column per field, typed through resolveFieldClass. projectedColumns
 * lists the same four system columns ahead of the requested projections, and getDlsFlsHeaders
 * resolves security values for the table's indices through DlsFlsHeaders. Static helpers classify
 * field names as system or metadata fields.
 */
package io.siren.federate.core.planner.elasticsearch;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.search.lock.ContextIds;
import io.siren.federate.core.index.IndexSchema;
import io.siren.federate.core.index.query.FieldSelector;
import io.siren.federate.core.index.query.QueryField;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.calcite.type.factory.FederateJavaTypeFactory;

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
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.RangeType;
import org.elasticsearch.indices.IndicesModule;

public class SearchTable extends AbstractTable {

    /**
     * The four pseudo-columns that lead both the row type and the projected columns, in this
     * order.
     */
    public static final String SHARD_ID_FIELD = "_shard_id";
    public static final String SEGMENT_ID_FIELD = "_segment_id";
    public static final String DOC_ID_FIELD = "_doc_id";
    public static final String SCORE_FIELD = "_score";

    /**
     * Not final so tests can swap in another instance through setStatistics.
     */
    private TableStatistics statistics;
    private final String[] concreteIndexes;
    private final long version;
    private final ContextIds contextIds;
    private final FederateJavaTypeFactory typeFactory;
    private final Collection<QueryField> projects;
    private final DlsFlsHeaders dlsFlsHeaders;
    private final RelProtoDataType rowType;
    /**
     * Names of fields whose metadata is flagged runtime; TableStatistics uses them to pick its
     * filters.
     */
    private final Set<String> runtimeFieldNames;

    public SearchTable(
        PlannerContext context,
        FederateJavaTypeFactory federateJavaTypeFactory,
        String[] concreteIndexes,
        long version,
        ContextIds contextIds,
        Map<String, IndexSchema.FieldMetadata> fieldsMetadata,
        Collection<QueryField> projects
    ) {
        this.projects = projects;
        this.typeFactory = federateJavaTypeFactory;
        this.concreteIndexes = concreteIndexes;
        // Computed before the statistics because TableStatistics receives this set.
        this.runtimeFieldNames = fieldsMetadata.entrySet().stream()
                .filter(e -> e.getValue().isRuntime())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        this.statistics = new TableStatistics(context, this.concreteIndexes, this.runtimeFieldNames);
        this.version = version;
        this.contextIds = contextIds;

        this.dlsFlsHeaders = new DlsFlsHeaders(context.getThreadPool(), context.getClusterService(), context.getIndexNameResolver());
        // Built last because buildRowType reads typeFactory; an unsupported field type makes the
        // constructor throw IllegalArgumentException.
        this.rowType = buildRowType(fieldsMetadata);
    }

    /**
     * Returns a new list: the four system selectors first, then the projections in the
     * collection's iteration order.
     */
    public Collection<QueryField> projectedColumns() {
        return Stream.concat(
                Stream.of(
                        new FieldSelector(SHARD_ID_FIELD),
                        new FieldSelector(SEGMENT_ID_FIELD),
                        new FieldSelector(DOC_ID_FIELD),
                        new FieldSelector(SCORE_FIELD)
                ),
                this.projects.stream()
        ).collect(Collectors.toList());
    }

    /**
     * May return null when no security value applies, as resolveHeaders does; index expansion uses
     * the cluster state at call time, not at construction.
     */
    public Set<String> getDlsFlsHeaders() {
        return this.dlsFlsHeaders.resolveHeaders(getConcreteIndexes());
    }

    public TableStatistics getStatistics() {
        return statistics;
    }

    @VisibleForTesting
    public void setStatistics(TableStatistics statistics) {
        this.statistics = statistics;
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public String[] getAllowedIndices() {
        return this.contextIds.allowedIndices();
    }

    /**
     * Returns a copy, so callers cannot alter the table's index list.
     */
    public String[] getConcreteIndexes() {
        return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
    }

    public long getVersion() {
        return version;
    }

    Type getJavaType() {
        return Object[].class;
    }

    /**
     * Maps an Elasticsearch field type name to a column class by exact, case-sensitive comparison;
     * for example "keyword" or "string" gives Keyword and the LONG number type name "long" gives
     * Long, while range columns use the names defined by RangeType. Any name not listed, such as
     * "text", throws IllegalArgumentException naming both field and type.
     */
    protected static Class<? extends ColumnType> resolveFieldClass(
            String field,
            String type) {
        if (type.equals("_id")) {
            return ColumnType.Id.class;
        }
        if (type.equals("keyword") || type.equals("string")) {
            return ColumnType.Keyword.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.LONG.typeName())) {
            return ColumnType.Long.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.INTEGER.typeName())) {
            return ColumnType.Integer.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.DOUBLE.typeName())) {
            return ColumnType.Double.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.FLOAT.typeName())) {
            return ColumnType.Float.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.SHORT.typeName())) {
            return ColumnType.Short.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.HALF_FLOAT.typeName())) {
            return ColumnType.HalfFloat.class;
        }
        if (type.equals(NumberFieldMapper.NumberType.BYTE.typeName())) {
            return ColumnType.Byte.class;
        }
        if (type.equals("date")) {
            return ColumnType.Date.class;
        }
        if (type.equals("ip")) {
            return ColumnType.Ip.class;
        }
        if (type.equals("binary")) {
            return ColumnType.Binary.class;
        }
        if (type.equals("boolean")) {
            return ColumnType.Boolean.class;
        }

        if (type.equals(RangeType.LONG.typeName())) {
            return ColumnType.LongRange.class;
        }
        if (type.equals(RangeType.INTEGER.typeName())) {
            return ColumnType.IntegerRange.class;
        }

        if (type.equals(RangeType.IP.typeName())) {
            return ColumnType.IpRange.class;
        }

        if (type.equals(RangeType.DATE.typeName())) {
            return ColumnType.DateRange.class;
        }
        // The constant-first comparison tolerates null, but a null type would already have thrown
        // at the first type.equals call.
        if ("federate_object".equals(type)) {
            return ColumnType.FederateObject.class;
        }
        throw new IllegalArgumentException(
                String.format("Unable to project field %s with unsupported type %s", field, type));
    }

    /**
     * Same names and order as the system selectors in projectedColumns: shard and doc ids as
     * Integer, segment id as Short, score as Float.
     */
    private void addSystemFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
        fieldInfo.add("_shard_id", typeFactory.createJavaType(ColumnType.Integer.class));
        fieldInfo.add("_segment_id", typeFactory.createJavaType(ColumnType.Short.class));
        fieldInfo.add("_doc_id", typeFactory.createJavaType(ColumnType.Integer.class));
        fieldInfo.add("_score", typeFactory.createJavaType(ColumnType.Float.class));
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return this.rowType.apply(relDataTypeFactory);
    }

    /**
     * The map's iteration order decides the order of the columns that follow the system columns.
     */
    private RelProtoDataType buildRowType(Map<String, IndexSchema.FieldMetadata> fieldTypes) {
        RelDataTypeFactory.FieldInfoBuilder fieldInfo = this.typeFactory.builder();
        addSystemFields(fieldInfo, this.typeFactory);

        for (Map.Entry<String, IndexSchema.FieldMetadata> entry : fieldTypes.entrySet()) {
            Class<? extends ColumnType> plannerType = resolveFieldClass(entry.getKey(), entry.getValue().getType());
            fieldInfo.add(entry.getKey(), this.typeFactory.createFieldType(plannerType, entry.getValue()));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getConcreteIndexes()) + "}";
    }

    /**
     * _score is not treated as a system field here even though it is one of the leading columns.
     */
    public static boolean isSystemField(String field) {
        switch (field) {
            case SHARD_ID_FIELD:
            case SEGMENT_ID_FIELD:
            case DOC_ID_FIELD:
                return true;
            default:
                return false;
        }
    }

    public Set<String> getRuntimeFieldNames() {
        return runtimeFieldNames;
    }

    /**
     * True for system fields, Elasticsearch's built-in metadata field names, and "_size".
     */
    public static boolean isMetadataField(String field) {
        if (isSystemField(field)) {
            return true;
        }
        if (IndicesModule.getBuiltInMetadataFields().contains(field)) {
            return true;
        }
        return field.equals("_size");
    }

    @Override
    public Statistic getStatistic() {
        return getStatistics();
    }
}
