package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorExtensionType;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;

public class VectorFactory {
    public static ValueVector create(Field field, BufferAllocator allocator) {
        // Only fields whose type is a VectorExtensionType can be built. That type creates the
        // vector from the field. Any other type throws IllegalArgumentException.
        if (field.getType() instanceof VectorExtensionType) {
            VectorExtensionType baseType = (VectorExtensionType) field.getType();
            return baseType.createVector(field, allocator);
        } else {
            throw new IllegalArgumentException("Unknown field type: " + field);
        }
    }
}
