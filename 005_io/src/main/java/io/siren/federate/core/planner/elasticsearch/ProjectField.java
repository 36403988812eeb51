/*
 * Describes one output column by its name, planner type class and nullability. It moves between
 * nodes as a stream holding the concrete class name followed by those three values.
 * readProjectField reads the class name to pick RenamedField or ScriptField, whose stream
 * constructors then read the rest through this class. toArrowField turns the column into an Arrow
 * field that keeps the planner type's class name in its metadata.
 */
package io.siren.federate.core.planner.elasticsearch;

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

import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.planner.types.PlannerTypes;

public abstract class ProjectField implements Writeable {

    protected final String name;
    private final Class<? extends PlannerTypes> plannerType;
    private final boolean nullable;

    /**
     * The field's type must be a Calcite JavaType, and its Java class becomes the planner type.
     * Any other type fails with ClassCastException.
     */
    public ProjectField(final RelDataTypeField field) {
        this.name = Objects.requireNonNull(field).getName();
        final RelDataTypeFactoryImpl.JavaType jt = (RelDataTypeFactoryImpl.JavaType) field.getType();
        this.plannerType = jt.getJavaClass();
        this.nullable = field.getType()
                             .isNullable();
    }

    @SuppressWarnings("unchecked")
    protected ProjectField(final StreamInput input) throws IOException {
        name = input.readString();
        try {
            plannerType = (Class<? extends PlannerTypes>) Class.forName(input.readString());
        } catch (final Exception e) {
            throw new ElasticsearchException("Unable to load planner type");
        }
        nullable = input.readBoolean();
    }

    /**
     * The id, together with the planner type's vector type, selects the extension type. The
     * resulting field has no dictionary encoding and no children.
     */
    public Field toArrowField(final byte id) {
        final VectorExtensionType baseType = VectorExtensionType.typeFromId(id,
                                                                        PlannerTypes.vectorTypeOf(plannerType));
        final Map<String, String> meta = Collections.singletonMap("federate.planner_type",
                                                                  plannerType.getName());
        final FieldType ft = new FieldType(isNullable(), baseType, null, meta);
        return new Field(getName(), ft, null);
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * Defaults to false.
     */
    public boolean isCollection() {
        return false;
    }

    /**
     * Only the two known subclasses can be read; any other name throws IllegalArgumentException.
     */
    public static ProjectField readProjectField(final StreamInput input) throws IOException {
        final String clazz = input.readString();
        if (RenamedField.class.getName()
                              .equals(clazz)) {
            return new RenamedField(input);
        } else if (ScriptField.class.getName()
                                    .equals(clazz)) {
            return new ScriptField(input);
        } else {
            throw new IllegalArgumentException("Unexpected ProjectField implementation: " + clazz);
        }

    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The class name goes first so that readProjectField can pick the subclass before that
        // subclass reads the rest.
        out.writeString(getClass().getName());
        out.writeString(name);
        out.writeString(plannerType.getName());
        out.writeBoolean(nullable);
    }

    public String getName() {
        return name;
    }

    public Class<? extends PlannerTypes> getPlannerType() {
        return plannerType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Comparing the exact class keeps a renamed field and a script field with the same name,
        // type and nullability from being equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ProjectField x = (ProjectField) o;
        return Objects.equals(name, x.name)
               && Objects.equals(plannerType, x.plannerType)
               && Objects.equals(nullable, x.nullable);
    }

    @Override
    public int hashCode() {
        // Mixes in the class name, matching the class check in equals.
        int hashcode = getClass().getName()
                                 .hashCode();
        hashcode = 31 * hashcode + Objects.hash(name, plannerType, nullable);

        return hashcode;
    }

    @Override
    public String toString() {
        return String.format("%s:%s:%s",
                             name,
                             plannerType,
                             nullable);
    }
}
