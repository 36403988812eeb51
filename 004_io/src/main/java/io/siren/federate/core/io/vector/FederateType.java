/*
 * Arrow extension type, stored as Binary, that carries a VectorType and builds this package's
 * ArrowVector instances instead of Arrow FieldVectors. Two such types are equal when their
 * extension names and vector types match. The serialized form is the VectorType name. fromId and
 * idOf map a one-byte id to and from the two concrete subclasses, so the id can be written in
 * place of the type.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

import io.siren.federate.core.planner.rel.FieldAccessor;
import org.apache.arrow.memory.ArrowBuf;

public abstract class FederateType extends ArrowType.ExtensionType {

    public static final byte PRIMITIVE_ID = 0;
    public static final byte LIST_ID = 1;

    protected VectorType vectorType;

    /**
     * This leaves vectorType null; serialize and extensionEquals throw NullPointerException until
     * it is set.
     */
    public FederateType() {
    }

    public FederateType(VectorType type) {
        vectorType = type;
    }

    @Override
    public FieldVector getNewVector(String name, FieldType fieldType, BufferAllocator allocator) {
        // Arrow's vector factory is not supported; vectors are built through createVector or
        // createVectorFromPlan.
        throw new UnsupportedOperationException();
    }

    public abstract ArrowVector createVector(String name, FieldType fieldType, BufferAllocator allocator);

    public abstract ArrowVector createVectorFromPlan(FieldAccessor accessor, BufferAllocator allocator, ArrowBuf dataBuffer, int valueCount);

    public VectorType getVectorType() {
        return vectorType;
    }

    @Override
    public ArrowType storageType() {
        return ArrowType.Binary.INSTANCE;
    }

    @Override
    public boolean extensionEquals(ExtensionType other) {
        if (other instanceof FederateType) {
            // requireNonNull checks only this instance's vectorType; a null on the other side just
            // compares unequal.
            return extensionName().equals(other.extensionName()) && Objects.requireNonNull(vectorType).equals(((FederateType) other).vectorType);
        }

        return false;
    }

    @Override
    public String serialize() {
        // For example, a type built with INT serializes to INT.
        return Objects.requireNonNull(vectorType).toString();
    }

    @Override
    public String toString() {
        return String.format("ExtensionType(%s, %s)", extensionName(), vectorType);
    }

    public static FederateType fromId(byte id, VectorType vectorType) {
        switch (id) {
            case PRIMITIVE_ID:
                return new RunLengthValuesVector(vectorType);
            case LIST_ID:
                return new PlainValuesVector(vectorType);
        }
        // Any id other than the two constants is rejected.
        throw new IllegalArgumentException("Unknown type ID: " + id);
    }

    public static byte idOf(ArrowType type) {
        if (type instanceof RunLengthValuesVector)
            return PRIMITIVE_ID;
        if (type instanceof PlainValuesVector)
            return LIST_ID;
        // This is reached for any ArrowType that is neither subclass, including other FederateType
        // subclasses.
        throw new IllegalArgumentException("getId should be called on a BaseValueType");
    }

}
