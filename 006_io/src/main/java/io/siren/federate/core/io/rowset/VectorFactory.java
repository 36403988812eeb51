/*
 * Creates a vector for a field by asking the field's type to build it, using the given allocator.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.VectorType;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * A factory of {@link BaseVector}.
 */
public class VectorFactory {
    public static BaseVector createVector(Field field, BufferAllocator allocator) {
        // Only field types that are VectorType can build vectors; any other Arrow type is rejected
        // with IllegalArgumentException.
        if (field.getType() instanceof VectorType) {
            VectorType baseType = ( VectorType) field.getType();
            return baseType.createVector(field, allocator);
        }
        throw new IllegalArgumentException("Unknown field type: " + field);
    }
}
