/*
 * Calcite Java type factory that adds ElasticsearchJavaType, a Java type carrying a field's
 * indexed, aggregatable and runtime-field flags and its meta map. The factory methods build such
 * types from planner type classes and field metadata, then canonize them. The flags and meta are
 * appended to the type's digest, so they take part in type identity during canonization. The inner
 * type can also be written to and read from Elasticsearch streams.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import io.siren.federate.core.index.FieldMetadataMap;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.join.FieldMetadataResolver;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCollation;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.index.mapper.MapperParsingException;

public class ElasticsearchTypeFactory extends JavaTypeFactoryImpl {

    public ElasticsearchTypeFactory() {
        super();
    }

    /**
     * Reads an {@link ElasticsearchJavaType} from a stream, bound to this type factory.
     */
    public ElasticsearchJavaType readJavaType(StreamInput in) {
        try {
            return new ElasticsearchJavaType(in);
        } catch (IOException | ClassNotFoundException e1) {
            throw new MapperParsingException(e1.getMessage());
        }
    }

    @Deprecated
    public RelDataType createNullableJavaType(Class clazz, boolean isNullable) {
        var javaType = clazz == String.class
                ? new JavaType(clazz, true, getDefaultCharset(), SqlCollation.IMPLICIT)
                : new JavaType(clazz, isNullable);
        return canonize(javaType);
    }

    /**
     * Unlike createIndexedFieldType, this leaves nullability to the caller.
     */
    public RelDataType createFieldType(Class<? extends FieldType2> clazz, boolean isIndexed, boolean isAggregatable, boolean isRuntimeField, boolean isNullable, Map<String, String> meta) {
        var javaType = new ElasticsearchJavaType(clazz, isNullable, isIndexed, isAggregatable, isRuntimeField, meta);
        return canonize(javaType);
    }

    /**
     * The two overloads read the same flags from two different metadata classes, meta through
     * getFieldMetadata here and through getMeta below; both always mark the column nullable.
     */
    public RelDataType createIndexedFieldType(Class plannerType, FieldMetadataMap.FieldMetadata fieldMetadata) {
        var javaType = new ElasticsearchJavaType(plannerType, true, fieldMetadata.isIndexed(), fieldMetadata.isAggregatable(), fieldMetadata.isRuntimeField(), fieldMetadata.getFieldMetadata());
        return canonize(javaType);
    }

    public RelDataType createIndexedFieldType(Class<? extends FieldType2> plannerType, FieldMetadataResolver.FieldMetadata fieldMetadata) {
        var javaType = new ElasticsearchJavaType(plannerType, true, fieldMetadata.isIndexed(), fieldMetadata.isAggregatable(), fieldMetadata.isRuntimeField(), fieldMetadata.getMeta());
        return canonize(javaType);
    }

    /**
     * This class hold all metadata related to the representation of of a field in ES into the Planner
     */
    public class ElasticsearchJavaType extends JavaType implements Writeable {

        /**
         * Being an inner class, each instance is bound to an enclosing factory instance, which
         * readJavaType supplies.
         */
        private final boolean indexed;
        private final boolean aggregatable;
        private final boolean runtimeField;

        private final Map<String, String> meta;

        /**
         * Reads the values in exactly the order writeTo writes them: class name, nullable,
         * indexed, aggregatable, runtime field, then the meta map. Charset and collation are not
         * in the stream and are passed as null.
         */
        public ElasticsearchJavaType(StreamInput in) throws IOException, ClassNotFoundException {
            super(Class.forName(in.readString()), in.readBoolean(), null, null);
            this.indexed = in.readBoolean();
            this.aggregatable = in.readBoolean();
            this.runtimeField = in.readBoolean();
            this.meta = in.readOrderedMap(StreamInput::readString, StreamInput::readString);
            // Runs last in every constructor, because it reads the flags and meta set just before.
            buildDigest();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(getJavaClass().getName());
            out.writeBoolean(isNullable());
            out.writeBoolean(this.indexed);
            out.writeBoolean(this.aggregatable);
            out.writeBoolean(this.runtimeField);
            out.writeMap(meta, StreamOutput::writeString, StreamOutput::writeString);
        }


        /**
         * Variant that takes a charset; the collation is always implicit.
         */
        public ElasticsearchJavaType(Class clazz, boolean nullable, Charset charset, boolean isIndexed, boolean isAggregatable, boolean isRuntimeField, Map<String, String> meta) {
            super(clazz, nullable, charset, SqlCollation.IMPLICIT);
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = isRuntimeField;
            // A null meta map throws here, while an empty map is accepted and digested as meta=[].
            this.meta = Objects.requireNonNull(meta);
            buildDigest();
        }

        public ElasticsearchJavaType(Class clazz, boolean nullable, boolean isIndexed, boolean isAggregatable, boolean isRuntimeField, Map<String, String> meta) {
            super(clazz, nullable);
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = isRuntimeField;
            this.meta = Objects.requireNonNull(meta);
            buildDigest();
        }

        public Map<String, String> getMeta() {
            return meta;
        }

        public boolean hasMeta() {
            return meta != null && !meta.isEmpty();
        }

        public boolean isIndexed() {
            return indexed;
        }

        public boolean isAggregatable() {
            return aggregatable;
        }

        public boolean isRuntimeField() {
            return runtimeField;
        }

        /**
         * Appends to the digest the parent already built. For example, an indexed field that is
         * neither aggregatable nor a runtime field, with meta {unit=ms}, gets " INDEXED NOT
         * AGGREGATABLE NOT RUNTIMEFIELD meta=[unit=ms]" appended.
         */
        private void buildDigest() {
            final StringBuilder sb = new StringBuilder(digest);
            sb.append(indexed ? " " : " NOT ").append("INDEXED").append(aggregatable ? " " : " NOT ").append("AGGREGATABLE")
              .append(runtimeField ? " " : " NOT ").append("RUNTIMEFIELD").append(" meta=[");
            if (hasMeta()) {
                sb.append(meta.entrySet().stream().map(entry -> "%s=%s".formatted(entry.getKey(), entry.getValue())).collect(Collectors.joining(",")));
            }
            sb.append("]");
            digest = sb.toString();
        }

        @Override
        public String toString() {
            return new StringBuffer(ElasticsearchJavaType.class.getSimpleName()).append("{digest=").append(digest).append("}").toString();
        }

    }
}
