/*
 * Calcite table over a set of concrete indices. Its row type begins with four internal columns:
 * shard id, segment id, doc id and score. After them comes one column per field in the merged
 * metadata. The row type is computed once in the constructor with the given type factory and later
 * applied to whatever factory Calcite passes in. getProjectedFields puts the same four internal
 * names ahead of the caller's projections. Static helpers turn mapping type names into planner
 * type classes and recognise internal or reserved field names.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.join.FieldMetadataResolver;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.impl.AbstractTable;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.index.mapper.NumberFieldMapper;

public class ElasticsearchTable extends AbstractTable {

    public final static String SHARD_ID = "_shard_id";
    public final static String SEGMENT_ID = "_segment_id";
    public final static String DOC_ID = "_doc_id";
    public final static String SCORE = "_score";
    private final String[] concreteIndexes;
    private final long version;
    private final SearchLocks searchLocks;
    private final ElasticsearchTypeFactory typeFactory;
    /**
     * Projected fields as the caller gave them, without the internal columns.
     */
    private final Collection<ProjectField> projects;

    /**
     * Prototype built once at construction; applying it to a factory gives the row type.
     */
    private final RelProtoDataType rowType;

    public ElasticsearchTable(ElasticsearchTypeFactory federateJavaTypeFactory,
                              String[] concreteIndexes,
                              long version,
                              SearchLocks contextIds, Map<String, FieldMetadataResolver.FieldMetadata> fieldsMetadata, Collection<ProjectField> projects) {
        super();
        this.projects = projects;
        this.typeFactory = federateJavaTypeFactory;
        this.concreteIndexes = concreteIndexes;
        this.version = version;
        this.searchLocks = contextIds;
        this.rowType = buildRowType(fieldsMetadata);
    }

    /**
     * Returns a new list on each call: the four internal columns in row-type order, then the
     * stored projections.
     */
    public Collection<ProjectField> getProjectedFields() {
        return Stream.concat(Stream.of(new AliasedProjectField(SHARD_ID), new AliasedProjectField(SEGMENT_ID), new AliasedProjectField(DOC_ID), new AliasedProjectField(SCORE)), this.projects.stream()).collect(Collectors.toList());
    }

    /**
     * The foreign index search locks that points to the Point In times of an index.
     */
    public SearchLocks getSearchLocks() {
        return searchLocks;
    }

    public String[] getIndexNames() {
        return searchLocks.getNodeIds();
    }

    /**
     * Returns a copy, so changes made by callers do not reach the table's own array.
     */
    public String[] getConcreteIndexes() {
        return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
    }

    public long getVersion() {
        return version;
    }

    /**
     * The name of the table: its concrete indices, comma separated.
     */
    public String getTableName() {
        return String.join(",", concreteIndexes);
    }

    /**
     * Package-private; the table functions report their element type through it as an array of
     * Object.
     */
    Type getElementClass() {
        return Object[].class;
    }

    /**
     * Matching is by exact, case-sensitive name. "keyword" and "string" both become the keyword
     * type, and numeric names come from Elasticsearch's NumberType type names. Any other type,
     * such as "text", throws IllegalArgumentException, and the field name is used only in that
     * message.
     */
    protected static Class<? extends FieldType2> toPlannerType(String field, String type) {
        if (type.equals("_id")){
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
        } else {
             throw new IllegalArgumentException(String.format("Unable to project field %s with unsupported type %s", field, type));
        }
    }

    /**
     * These types do not depend on index mappings: shard and doc ids are integers, the segment id
     * is a short and the score is a float.
     */
    private void addMetadataFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
        fieldInfo.add(SHARD_ID, typeFactory.createJavaType(FieldType2.IntegerType.class));
        fieldInfo.add(SEGMENT_ID, typeFactory.createJavaType(FieldType2.ShortType.class));
        fieldInfo.add(DOC_ID, typeFactory.createJavaType(FieldType2.IntegerType.class));
        fieldInfo.add(SCORE, typeFactory.createJavaType(FieldType2.FloatType.class));
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return rowType.apply(relDataTypeFactory);
    }

    /**
     * Each metadata column is created nullable and carries its indexed, aggregatable,
     * runtime-field and meta values; an unsupported mapping type aborts construction through
     * toPlannerType.
     */
    private RelProtoDataType buildRowType(Map<String, FieldMetadataResolver.FieldMetadata> fieldTypes) {
        //build a row type from a schema
        RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
        addMetadataFields(fieldInfo, typeFactory);

        for (Map.Entry<String, FieldMetadataResolver.FieldMetadata> entry : fieldTypes.entrySet()) {
            Class<? extends FieldType2> plannerType = toPlannerType(entry.getKey(), entry.getValue().getType());
            fieldInfo.add(entry.getKey(), typeFactory.createIndexedFieldType(plannerType, entry.getValue()));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getConcreteIndexes()) + "}";
    }

    /**
     * True only for the four internal column names, matched exactly.
     */
    public static boolean isInternalField(String field) {
        return switch (field) {
            case SHARD_ID -> true;
            case SEGMENT_ID -> true;
            case DOC_ID -> true;
            case SCORE -> true;
            default -> false;
        };
    }

    /**
     * Also true for Elasticsearch's own metadata field names, as reported by
     * MapperService.isMetadataFieldStatic.
     */
    public static boolean isReservedField(String field) {
        if (isInternalField(field)) {
            return true;
        }
        return MapperService.isMetadataFieldStatic(field);
    }
}
