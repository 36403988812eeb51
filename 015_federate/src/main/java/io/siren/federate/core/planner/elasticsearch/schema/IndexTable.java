/*
 * Calcite table that describes rows read from a set of concrete indices. Its row type is built
 * once, at construction, from merged field metadata, and starts with four per-hit meta columns for
 * shard, segment, document id and score, followed by one column per field. getProjections likewise
 * lists the four meta fields first, then the requested projections. getPlannerType maps
 * Elasticsearch mapping type names to planner column classes and throws on any other type. The
 * static helpers classify field names as meta or metadata fields.
 */
package io.siren.federate.core.planner.elasticsearch.schema;

import io.siren.federate.core.action.execution.context.ContextIds;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.plan.parser.FieldCapabilitiesResult.FieldMetadata;
import io.siren.federate.core.planner.schema.ColumnType;
import io.siren.federate.core.planner.schema.ColumnType.BinaryType;
import io.siren.federate.core.planner.schema.ColumnType.BooleanType;
import io.siren.federate.core.planner.schema.ColumnType.ByteType;
import io.siren.federate.core.planner.schema.ColumnType.DateType;
import io.siren.federate.core.planner.schema.ColumnType.DoubleType;
import io.siren.federate.core.planner.schema.ColumnType.FloatType;
import io.siren.federate.core.planner.schema.ColumnType.HalfFloatType;
import io.siren.federate.core.planner.schema.ColumnType.IdType;
import io.siren.federate.core.planner.schema.ColumnType.IntegerType;
import io.siren.federate.core.planner.schema.ColumnType.KeywordType;
import io.siren.federate.core.planner.schema.ColumnType.LongType;
import io.siren.federate.core.planner.schema.ColumnType.ShortType;
import io.siren.federate.core.planner.schema.ColumnType.StringType;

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
import org.elasticsearch.index.mapper.NumberFieldMapper.NumberType;
import org.elasticsearch.indices.IndicesModule;

/**
 * Represents an index within the elastic search schema
 */
public class IndexTable extends AbstractTable {

    /**
     * These are also used as switch labels in isProjectedMetaField, so they must remain
     * compile-time constants.
     */
    public final static String SHARD_ID = "_shard_id";
    public final static String SEGMENT_ID = "_segment_id";
    public final static String DOC_ID = "_doc_id";
    public final static String SCORE = "_score";

    /**
     * Kept as the caller's array; getConcreteIndexes hands out copies.
     */
    private final String[] concreteIndexes;

    private final long version;
    private final ContextIds contextIds;

    private final FederateJavaTypeFactory federateJavaTypeFactory;

    /**
     * Stored as given and appended after the meta fields by getProjections.
     */
    private final Collection<Projection> projects;
    /**
     * Kept as a prototype so the same structure can be created in whatever type factory Calcite
     * passes to getRowType.
     */
    private final RelProtoDataType rowType;

    public IndexTable(
        final FederateJavaTypeFactory federateJavaTypeFactory,
        final String[] concreteIndexes,
        final long version,
        final ContextIds contextIds,

        final Map<String, FieldMetadata> fieldsMetadata,
        final Collection<Projection> projects) {

        this.projects = projects;
        this.federateJavaTypeFactory = federateJavaTypeFactory;
        this.concreteIndexes = concreteIndexes;
        this.version = version;
        this.contextIds = contextIds;
        // Built eagerly, so a field with an unsupported type fails while the table is created, not
        // later during planning.
        this.rowType = buildRowType(fieldsMetadata);
    }

    /**
     * Builds a new list on each call: the four meta fields in fixed order, followed by projects in
     * their iteration order.
     */
    public Collection<Projection> getProjections() {
        return Stream.concat(Stream.of(
            new AliasedField(SHARD_ID),
            new AliasedField(SEGMENT_ID),
            new AliasedField(DOC_ID),
            new AliasedField(SCORE))
            ,
            projects.stream())
            .collect(Collectors.toList());
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public String[] getContextIdNames() {
        return contextIds.getNames();
    }

    /**
     * Returns a copy, so callers cannot alter the index list this table was planned against.
     */
    public String[] getConcreteIndexes() {
        return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
    }

    public long getVersion() {
        return version;
    }

    /**
     * Each row is represented as an Object array.
     */
    Type getElementType() {
        return Object[].class;
    }

    /**
     * The field name is used only in the error message. For example, "keyword" and "string" both
     * map to KeywordType, "ip" maps to StringType, and a field "loc" of type "geo_point" throws
     * "Unable to project field loc with unsupported type geo_point".
     */
    protected static Class<? extends ColumnType> getPlannerType(String field, String type) {

        if (type.equals("_id")) {
            return IdType.class;
        } else if (type.equals("keyword") || type.equals("string")) {
            return KeywordType.class;
        } else if (type.equals(NumberType.LONG.typeName())) {
            return LongType.class;
        } else if (type.equals(NumberType.INTEGER.typeName())) {
            return IntegerType.class;
        } else if (type.equals(NumberType.DOUBLE.typeName())) {
            return DoubleType.class;
        } else if (type.equals(NumberType.FLOAT.typeName())) {
            return FloatType.class;
        } else if (type.equals(NumberType.SHORT.typeName())) {
            return ShortType.class;
        } else if (type.equals(NumberType.HALF_FLOAT.typeName())) {
            return HalfFloatType.class;
        } else if (type.equals(NumberType.BYTE.typeName())) {
            return ByteType.class;
        } else if (type.equals("date")) {
            return DateType.class;
        } else if (type.equals("ip")) {
            return StringType.class;
        } else if (type.equals("binary")) {
            return BinaryType.class;
        } else if (type.equals("boolean")) {
            return BooleanType.class;
        } else {
            throw new IllegalArgumentException(
                String.format("Unable to project field %s with unsupported type %s", field, type));
        }
    }

    /**
     * Adds meta fields for projection to the query
     */
    private void addMetadataFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {

        // Meta columns use fixed types: int for shard and document ids, short for the segment,
        // float for the score.
        fieldInfo.add(SHARD_ID, typeFactory.createJavaType(IntegerType.class));
        fieldInfo.add(SEGMENT_ID, typeFactory.createJavaType(ShortType.class));
        fieldInfo.add(DOC_ID, typeFactory.createJavaType(IntegerType.class));
        fieldInfo.add(SCORE, typeFactory.createJavaType(FloatType.class));
    }

    /**
     * Applies the prebuilt prototype to the given factory on every call.
     */
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return rowType.apply(relDataTypeFactory);
    }

    private RelProtoDataType buildRowType(Map<String, FieldMetadata> fieldTypes) {
        RelDataTypeFactory.FieldInfoBuilder fieldInfo = federateJavaTypeFactory.builder();
        // Added first, so the four meta columns always lead the row type.
        addMetadataFields(fieldInfo, federateJavaTypeFactory);

        // Data columns follow the iteration order of the merged metadata map, not the order of the
        // projections.
        for (Map.Entry<String, FieldMetadata> entry : fieldTypes.entrySet()) {
            Class<? extends ColumnType> plannerType = getPlannerType(entry.getKey(), entry.getValue().getType());
            // Dimensions, nullability and component type are passed through from the merged
            // metadata unchanged.
            fieldInfo.add(entry.getKey(), federateJavaTypeFactory.createType(
                plannerType,
                entry.getValue().getDimensions(),
                entry.getValue().isNullable(),
                entry.getValue().getComponentType()));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" +
            Arrays.toString(getConcreteIndexes()) +
            "}";
    }

    /**
     * Matches only the four columns this table adds to every row.
     */
    public static boolean isProjectedMetaField(String field) {
        switch (field) {
            case SHARD_ID:
            case SEGMENT_ID:
            case DOC_ID:
            case SCORE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Wider than isProjectedMetaField: it also accepts Elasticsearch's built-in metadata fields
     * and "_size".
     */
    public static boolean isMetadataField(String field) {
        if (isProjectedMetaField(field)) {
            return true;
        }
        // Built-in metadata fields of Elasticsearch
        if (IndicesModule.getBuiltInMetadataFields().contains(field)) {
            return true;
        }
        // Add _size field since it is not in IndicesModule
        return field.equals("_size");
    }

}
