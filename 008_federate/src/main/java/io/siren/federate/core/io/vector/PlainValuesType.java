/*
 * Arrow extension type that maps a VectorType to the wrapper class holding plain values of that
 * kind. createVector builds an empty vector from an Arrow Field, and loadVector builds one over a
 * received buffer from a ProjectField. For SHORT, INT and LONG, the field's nullability picks
 * between the nullable and non-nullable wrapper, while BINARY has a single wrapper. The vector
 * type is carried as the enum constant's name in the serialized form.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

import io.siren.federate.core.planner.physical.ProjectField;

/**
 * PlainValuesType is a VectorExtensionType whose vectors store plain values.
 */
public class PlainValuesType extends VectorExtensionType {

    public PlainValuesType() {
        super();
    }

    public PlainValuesType(VectorType vectorType) {
        super(vectorType);
    }

    @Override
    public String extensionName() {
        return "siren.plain_values";
    }

    /**
     * serializedData must be an exact VectorType constant name; any other string makes valueOf
     * throw IllegalArgumentException.
     */
    public ArrowType deserialize(ArrowType storageType, String serializedData) {
        return new PlainValuesType(VectorType.valueOf(serializedData));
    }

    @Override
    public ValueVector createVector(Field field, BufferAllocator allocator) {
        // A null vectorType fails here with NullPointerException before any vector is built.
        switch (Objects.requireNonNull(vectorType)) {
            case BINARY:
                // BINARY uses the same wrapper whether or not the field is nullable.
                return new BinaryVectorWrapper(field, allocator);
            case SHORT:
                return field.getFieldType().isNullable() ?
                        new NullableShortVector(field, allocator) :
                        new ShortVector(field, allocator);
            case INT:
                return field.getFieldType().isNullable() ?
                        new NullablePlainIntVector(field, allocator) :
                        new PlainIntVector(field, allocator);
            case LONG:
                return field.getFieldType().isNullable() ?
                        new NullableLongVector(field, allocator) :
                        new LongVector(field, allocator);
            default:
                // Every VectorType constant without a case here is rejected.
                throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
        }
    }

    @Override
    public ValueVector loadVector(ProjectField field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        switch (Objects.requireNonNull(vectorType)) {
            case BINARY:
                return new BinaryVectorWrapper(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount);
            case SHORT:
                return field.isNullable2() ?
                        new NullableShortVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount) :
                        new ShortVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount);
            case INT:
                return field.isNullable2() ?
                        new NullablePlainIntVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount) :
                        new PlainIntVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount);
            case LONG:
                return field.isNullable2() ?
                        new NullableLongVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount) :
                        new LongVector(field.toArrowField((byte) 1), allocator, arrowBuf, valueCount);
            default:
                throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
        }
    }

}
