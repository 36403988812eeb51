/*
 * Static helpers that find fields by name, create vectors for fields and map a field's vector type
 * to a numeric code. The lookups throw IllegalArgumentException instead of returning -1 when a
 * name is absent.
 */
package io.siren.federate.core.io.tuple.upload;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorFactory;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.planner.physical.ProjectField;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;

public class SchemaFields {

    public static final String PLANNER_TYPE_METADATA_KEY = "federate.planner_type";

    private SchemaFields() {
    }

    public static int fieldIndex(Schema schema, String name) {
        final int index = schema.indexOf(name);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", name));
        }
        return index;
    }

    /**
     * Linear search on getName2; when names repeat, the first matching position wins.
     */
    public static int fieldIndex(ProjectField[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName2().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(String.format("Unable to find field %s in the list of fields", name));
    }

    /**
     * Delegates to VectorFactory, with the given allocator passed along for the vector's memory.
     */
    public static ValueVector createVector(Field field, BufferAllocator allocator) {
        return VectorFactory.create(field, allocator);
    }

    /**
     * Returns 1 for a non-nullable integral field, 2 for a nullable one and 3 for a binary field.
     */
    public static int typeCode(Field field) {
        // Only VectorExtensionType fields with a SHORT, INT, LONG or BINARY vector type get a
        // code; SHORT, INT and LONG share codes, and anything else reaches the exception below.
        if (field.getType() instanceof VectorExtensionType) {
            VectorExtensionType baseType = (VectorExtensionType) field.getType();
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
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("Unknown field type: " + field);
    }

}
