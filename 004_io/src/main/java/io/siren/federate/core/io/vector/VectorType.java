package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.types.pojo.ArrowType;

public enum VectorType {
    BINARY,
    SHORT,
    INT,
    LONG;

    /**
     * Only the federate extension types carry a vector type; any other Arrow type is rejected.
     */
    public static VectorType fromArrowType(ArrowType type) {
        if (type instanceof VectorExtensionType)
            return ((VectorExtensionType) type).getVectorType();
        throw new IllegalArgumentException("Expected a federate type but got " + type);
    }
}
