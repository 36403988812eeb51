/*
 * Arrow extension type named "siren.plain_values" that records which VectorType a column of plain
 * values uses and builds the matching vector class for it. deserialize rebuilds the type from the
 * enum name in serializedData. createVector makes an empty vector and loadVector fills one from a
 * received buffer, both choosing the class by vector type and nullability. A vector type outside
 * the four handled cases ends in EnumConstantNotPresentException.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

import org.apache.arrow.memory.ArrowBuf;

import io.siren.federate.core.planner.elasticsearch.ProjectField;

/**
 * Data type that defines arrays of plain values (binary, short, int or long).
 */
public class PlainValuesType extends VectorExtensionType {

    /**
     * vectorType is left to whatever VectorExtensionType's no-argument constructor sets.
     */
    public PlainValuesType() {
    }

    public PlainValuesType(VectorType vectorType) {
        super(vectorType);
    }

    @Override
    public String extensionName() {
        return "siren.plain_values";
    }

    /**
     * storageType is ignored; VectorType.valueOf throws IllegalArgumentException for a name that
     * is not an enum constant.
     */
    public ArrowType deserialize(ArrowType storageType, String serializedData) {
        return new PlainValuesType(VectorType.valueOf(serializedData));
    }

    @Override
    public ValueVector createVector(String fieldName, FieldType fieldType, BufferAllocator allocator) {
        switch (this.vectorType) {
            // Binary columns get BinaryVector whether or not the field is nullable.
            case BINARY:
                return new BinaryVector(fieldName, allocator);
            case SHORT: {
                if(fieldType.isNullable())
                    return new NullableUInt2Vector(fieldName, allocator);
                else
                    return new UInt2Vector(fieldName, allocator);
            }
            case INT: {
                if(fieldType.isNullable())
                    return new NullableIntVector(fieldName, allocator);
                else
                    return new NonNullableIntVector(fieldName, allocator);
            }
            // A non-nullable long column gets PlainLongVector, and a nullable one gets
            // NullableLongVector.
            case LONG: {
                if(fieldType.isNullable())
                	return new NullableLongVector(fieldName, allocator);
                else
                	return new PlainLongVector(fieldName, allocator);
            }
        }
        // Reached only for a constant without a case above; a null vectorType fails earlier, at
        // the switch, with NullPointerException.
        throw new EnumConstantNotPresentException(VectorType.class, this.vectorType.toString());
    }

    @Override
    public ValueVector loadVector(ProjectField field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
        // Name and nullability come from ProjectField's getName2 and isNullable2 here, not from an
        // Arrow FieldType.
        switch (this.vectorType) {
            case BINARY:
                return new BinaryVector(field.getName2(), allocator, arrowBuf, valueCount);
            case SHORT:{
                return field.isNullable2() ? 
                    new NullableUInt2Vector(field.getName2(), allocator, arrowBuf, valueCount) :
                    new UInt2Vector(field.getName2(), allocator, arrowBuf, valueCount);
            }
            case INT: {
                return field.isNullable2() ? 
                    new NullableIntVector(field.getName2(), allocator, arrowBuf, valueCount) :
                    new NonNullableIntVector(field.getName2(), allocator, arrowBuf, valueCount);
            }
            case LONG: {
               return field.isNullable2() ? 
                    new NullableLongVector(field.getName2(), allocator, arrowBuf, valueCount) :
                    new PlainLongVector(field.getName2(), allocator, arrowBuf, valueCount);
            }
        }
        throw new EnumConstantNotPresentException(VectorType.class, this.vectorType.toString());
	}
}
