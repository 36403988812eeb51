/*
 * A Calcite table over a set of concrete indices whose row type is fixed at construction. The row
 * type starts with four system columns (shard id, segment id, doc id, score), followed by one
 * column per field in the merged metadata, each typed by mapping an Elasticsearch type name to a
 * planner field type. The projected-field list likewise puts those four system columns ahead of
 * the requested fields. The table also carries the indices version and search context ids, and
 * rows are Object arrays. Static helpers tell whether a name is a system or a reserved field.
 */
package io.siren.federate.core.planner.indexing.schema;

import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.planner.plan.IndexSchema;
import io.siren.federate.core.planner.types.FieldType;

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

    public static final String SHARD_ID = "_shard_id";
    public static final String SEGMENT_ID = "_segment_id";
    public static final String DOC_ID = "_doc_id";
    public static final String SCORE = "_score";

    private final String[] concreteIndexes;
    private final long version;
    private final SearchContextIds contextIds;
    private final EsJavaTypeFactory typeFactory;
    /**
     * These are the fields requested for projection; they are kept apart from the metadata map,
     * which decides the row type's columns.
     */
    private final Collection<FieldName> projects;
    private final RelProtoDataType rowType;

    public ElasticsearchTable(EsJavaTypeFactory federateJavaTypeFactory, String[] concreteIndexes, long version,
                              SearchContextIds contextIds, Map<String, IndexSchema.FieldMetadata> fieldsMetadata,
                              Collection<FieldName> projects) {
        this.projects = projects;
        this.typeFactory = federateJavaTypeFactory;
        this.concreteIndexes = concreteIndexes;
        this.version = version;
        this.contextIds = contextIds;
        // The row type is built eagerly, so a field of unsupported type makes the constructor
        // throw instead of failing at query time.
        this.rowType = buildRowType(fieldsMetadata);
    }

    public Collection<FieldName> getProjectedFields() {
        // Builds a new list on each call with the system fields first, in the same order as the
        // first four row-type columns.
        return Stream.concat(Stream.of(new AliasedField(SHARD_ID), new AliasedField(SEGMENT_ID),
                new AliasedField(DOC_ID), new AliasedField(SCORE)), projects.stream())
                .collect(Collectors.toList());
    }

    public SearchContextIds getContextIds() {
        return this.contextIds;
    }

    public String[] getIndexNames() {
        // Index names are read from the search context ids, not from the concrete index array.
        return contextIds.getIndexNames();
    }

    public String[] getConcreteIndexes() {
        // Returns a copy so callers cannot change the table's own array.
        return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
    }

    public long getVersion() {
        return version;
    }

    Type getElementType() {
        // Package-private, so TableFunctionBase in this package can report the same element type
        // for its function.
        return Object[].class;
    }

    /**
     * Compares the Elasticsearch type name in turn. keyword and string both map to JoinFieldType,
     * and numeric types are matched against NumberFieldMapper's type names, such as long or
     * half_float. Any other name, for example text, throws IllegalArgumentException; the field
     * name is used only in that message.
     */
    protected static Class<? extends FieldType> toFieldType(String field, String type) {
        if (type.equals("_id")) {
            return FieldType.IdFieldType.class;
        } else if (type.equals("keyword") || type.equals("string")) {
            return FieldType.JoinFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.LONG.typeName())) {
            return FieldType.LongFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.INTEGER.typeName())) {
            return FieldType.IntegerFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.DOUBLE.typeName())) {
            return FieldType.DoubleFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.FLOAT.typeName())) {
            return FieldType.FloatFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.SHORT.typeName())) {
            return FieldType.ShortFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.HALF_FLOAT.typeName())) {
            return FieldType.HalfFloatFieldType.class;
        } else if (type.equals(NumberFieldMapper.NumberType.BYTE.typeName())) {
            return FieldType.ByteFieldType.class;
        } else if (type.equals("date")) {
            return FieldType.DateFieldType.class;
        } else if (type.equals("ip")) {
            return FieldType.IpFieldType.class;
        } else if (type.equals("binary")) {
            return FieldType.BinaryFieldType.class;
        } else if (type.equals("boolean")) {
            return FieldType.BooleanFieldType.class;
        }
        throw new IllegalArgumentException(String.format(
                "Unable to project field %s with unsupported type %s", field, type));
    }

    /**
     * Add Elasticsearch system fields
     */
    private void addMetadataFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
        fieldInfo.add(SHARD_ID, typeFactory.createJavaType(FieldType.IntegerFieldType.class));
        // The system column types are fixed: shard and doc ids are integers, segment id is a short
        // and score is a float.
        fieldInfo.add(SEGMENT_ID, typeFactory.createJavaType(FieldType.ShortFieldType.class));
        fieldInfo.add(DOC_ID, typeFactory.createJavaType(FieldType.IntegerFieldType.class));
        fieldInfo.add(SCORE, typeFactory.createJavaType(FieldType.FloatFieldType.class));
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return rowType.apply(relDataTypeFactory);
    }

    private RelProtoDataType buildRowType(Map<String, IndexSchema.FieldMetadata> fieldTypes) {
        // Built with this table's own type factory, so the result does not depend on the factory
        // later passed to getRowType.
        RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
        addMetadataFields(fieldInfo, typeFactory);

        // Column order follows the map's iteration order; for the map produced by
        // mergeFieldMetadata that is HashMap order, not the order of the requested fields.
        for (Map.Entry<String, IndexSchema.FieldMetadata> entry : fieldTypes.entrySet()) {
            Class<? extends FieldType> plannerType = toFieldType(entry.getKey(), entry.getValue().getType());
            // Format, precision and scale from the metadata are passed with the planner type, so
            // two fields with the same type name can still get different column types.
            fieldInfo.add(entry.getKey(), typeFactory.createType(plannerType, entry.getValue().getFormat(),
                    entry.getValue().getPrecision(), entry.getValue().getScale()));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + Arrays.toString(getConcreteIndexes()) + "}";
    }

    public static boolean isSystemField(String field) {
        // Only the four system column names match; other underscore names fall through to false.
        switch (field) {
            case SHARD_ID:
            case SEGMENT_ID:
            case DOC_ID:
            case SCORE:
                return true;
        }
        return false;
    }

    public static boolean isReservedField(String field) {
        if (isSystemField(field)) {
            return true;
        } else {
            // Also treats Elasticsearch's own metadata fields, such as _id, as reserved, through
            // MapperService's static check.
            return MapperService.isMetadataFieldStatic(field);
        }
    }
}
