/*
 * Static helpers for upload code that resolve field positions by name, create vectors for Arrow
 * fields through FieldFactory, and classify a field into one of three numeric kinds.
 */
package io.siren.federate.core.io.tuple.upload;

import io.siren.federate.core.io.schema.FieldFactory;
import io.siren.federate.core.io.schema.TupleSchema;
import io.siren.federate.core.io.vector.ArrowFieldType;
import io.siren.federate.core.io.vector.ArrowVectorWrapper;
import io.siren.federate.core.planner.physical.ProjectField;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;

public class UploadFields {

    public static final String PLANNER_TYPE_KEY = "federate.planner_type";

    private UploadFields() {
    }

    /**
     * Turns the schema's -1 "not found" result into an IllegalArgumentException, so a returned
     * index is never negative.
     */
    public static int fieldIndex(TupleSchema schema, String name) {
        int index = schema.indexOf(name);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", name));
        }
        return index;
    }

    /**
     * Scans linearly by exact name. When names repeat, the first match wins, and no match throws.
     */
    public static int projectFieldIndex(ProjectField[] fields, String name) {
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(String.format("Unable to find field %s in the list of fields", name));
    }

    public static ArrowVectorWrapper createVector(Field field, BufferAllocator allocator) {
        return FieldFactory.create(field, allocator);
    }

    /**
     * Returns 1 for a non-nullable integral field, 2 for a nullable integral field
     * and 3 for a binary field.
     */
    public static int fieldKind(Field field) {
        // Only fields whose type is an ArrowFieldType are classified. Any other vector type falls
        // out of the switch and reaches the same exception as a type that is not an
        // ArrowFieldType.
        if (field.getType() instanceof ArrowFieldType) {
            ArrowFieldType baseType = (ArrowFieldType) field.getType();
            switch (baseType.getVectorType()) {
                case SHORT:
                case INT:
                case LONG:
                    if (field.isNullable()) {
                        return 2;
                    } else {
                        return 1;
                    }
                case BINARY:
                    return 3;
            }
        }
        throw new IllegalArgumentException("Unknown field type: " + field);
    }
}
