/*
 * Describes one projected output column: its name, original source name, planner type class,
 * nullability and FieldSettings. It can be turned into an Arrow Field and written to a stream.
 * writeTo puts the concrete class name first, readProjectField reads that name to pick the
 * subclass, and the subclass stream constructor then reads the other values in the order writeTo
 * writes them. Only AliasedField is recognized when reading.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.planner.elasticsearch.FieldType2;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public abstract class ProjectField implements Writeable {
    protected final String name;
    private final Class<? extends FieldType2> plannerType;
    private final boolean nullable;
    private final String originalName;
    private final FieldSettings settings;

    public ProjectField(RelDataTypeField field) {
        this(field, field.getName());
    }

    /**
     * The field's type must be a Calcite JavaType, otherwise the cast throws ClassCastException,
     * and its Java class becomes the planner type. The one-argument constructor passes the field's
     * own name, so for an unaliased field name equals originalName.
     */
    public ProjectField(RelDataTypeField field, String originalFieldname) {
        this.name = Objects.requireNonNull(field).getName();
        this.plannerType = ((RelDataTypeFactoryImpl.JavaType) field.getType()).getJavaClass();
        this.nullable = field.getType().isNullable();
        this.originalName = Objects.requireNonNull(originalFieldname);
        // Settings start at their defaults and are changed through getSettings, since the field is
        // final.
        this.settings = new FieldSettings();
    }

    protected ProjectField(StreamInput input) throws IOException {
        this.name = input.readString();
        try {
            // The planner type travels as a class name and is resolved with Class.forName; an
            // unknown class or any other failure becomes an ElasticsearchException.
            String clazz = input.readString();
            this.plannerType = (Class<? extends FieldType2>) Class.forName(clazz);
        } catch (Exception e) {
            throw new ElasticsearchException("Unable to load planner type");
        }
        this.nullable = input.readBoolean();
        this.originalName = input.readString();
        this.settings = new FieldSettings(input);
    }

    public Field toArrowField(byte arrowType) {
        // The vector extension type is chosen from the caller's arrow type id together with the
        // storage type of the planner type.
        VectorExtensionType baseType = VectorExtensionType.typeFromId(arrowType, FieldType2.getStorageType(plannerType));
        // The planner type class name is carried in the field metadata
        Map<String, String> meta = Collections.singletonMap("federate.planner_type", plannerType.getName());
        // The Arrow FieldType gets no dictionary encoding, and the Field below gets no children.
        FieldType fieldType = new FieldType(isNullable2(), baseType, null, meta);
        return new Field(getName2(), fieldType, null);
    }

    public boolean isNullable2() {
        return nullable;
    }

    public boolean isComputed() {
        return false;
    }

    public static ProjectField readProjectField(StreamInput input) throws IOException {
        String clazz = input.readString();
        // The class name has already been consumed here, so the AliasedField constructor starts at
        // the field name. Any other class name, including other subclasses, raises
        // IllegalArgumentException.
        if (AliasedField.class.getName().equals(clazz)) {
            return new AliasedField(input);
        }
        throw new IllegalArgumentException("Unexpected ProjectField implementation: " + clazz);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The order of these writes must match readProjectField followed by the stream
        // constructor.
        out.writeString(getClass().getName());
        out.writeString(name);
        out.writeString(plannerType.getName());
        out.writeBoolean(nullable);
        out.writeString(originalName);
        settings.writeTo(out);
    }

    public String getName2() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public FieldSettings getSettings() {
        return settings;
    }

    public Class<? extends FieldType2> getPlannerType() { return plannerType; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectField field = (ProjectField) o;
        return Objects.equals(name, field.name) && Objects.equals(plannerType, field.plannerType) &&
            Objects.equals(nullable, field.nullable) && Objects.equals(originalName, field.originalName) &&
            Objects.equals(settings, field.settings);
    }

    @Override
    public int hashCode() {
        // Hashing the class name keeps the hash in step with the getClass check in equals.
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(name, plannerType, nullable, originalName, settings);
        return hashcode;
    }

    @Override
    public String toString() {
        return String.format("%s:%s:%s:%s:%s", name, plannerType, nullable, originalName, settings);
    }
}
