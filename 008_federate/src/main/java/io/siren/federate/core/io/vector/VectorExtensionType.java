/*
 * Arrow extension type that tags a field with one of the program's vector types, stored as Binary.
 * Subclasses build vectors for a field, either empty through createVector or from a received
 * buffer through loadVector; Arrow's own factory, getNewVector, is unsupported. typeFromId and
 * idOf map between a one-byte id and the two subclasses, so an id written by idOf reads back as
 * the same subclass.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

import io.siren.federate.core.planner.physical.ProjectField;

public abstract class VectorExtensionType extends ArrowType.ExtensionType {

    public static final byte BASE_TYPE_ID = 0;
    public static final byte RECORD_TYPE_ID = 1;

    protected VectorType vectorType;

    /**
     * Leaves vectorType null, so serialize and extensionEquals throw NullPointerException until a
     * subclass sets it.
     */
    public VectorExtensionType() {
    }

    public VectorExtensionType(VectorType type) {
        vectorType = type;
    }

    public FieldVector getNewVector(String name, FieldType fieldType, BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    public abstract ValueVector createVector(Field field, BufferAllocator allocator);

    public abstract ValueVector loadVector(ProjectField field, BufferAllocator allocator,
                                          ArrowBuf arrowBuf, int valueCount);

    public VectorType getVectorType() {
        return vectorType;
    }

    @Override
    public ArrowType storageType() {
        return ArrowType.Binary.INSTANCE;
    }

    @Override
    public boolean extensionEquals(ArrowType.ExtensionType other) {
        // Types match only when both belong to this family, share the extension name and have
        // equal vector types.
        if (other instanceof VectorExtensionType) {
            return extensionName().equals(other.extensionName()) &&
                    Objects.requireNonNull(vectorType).equals(((VectorExtensionType) other).vectorType);
        }
        return false;
    }

    @Override
    public String serialize() {
        // The vector type's string form is the serialized metadata.
        return Objects.requireNonNull(vectorType).toString();
    }

    @Override
    public String toString() {
        return String.format("ExtensionType(%s, %s)", extensionName(), vectorType);
    }

    public static VectorExtensionType typeFromId(byte id, VectorType type) {
        switch (id) {
            case BASE_TYPE_ID:
                return new RunLengthValuesVector(type);
            case RECORD_TYPE_ID:
                return new PlainValuesType(type);
            default:
                throw new IllegalArgumentException("Unknown type ID: " + id);
        }
    }

    public static byte idOf(ArrowType type) {
        if (type instanceof RunLengthValuesVector) {
            return BASE_TYPE_ID;
        } else if (type instanceof PlainValuesType) {
            return RECORD_TYPE_ID;
        }
        throw new IllegalArgumentException("getId should be called on a BaseValueType");
    }
}
