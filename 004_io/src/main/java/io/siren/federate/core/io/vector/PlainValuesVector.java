/*
 * Arrow extension type named "siren.plain_values" whose serialized data is the name of a
 * VectorType constant, and which builds the matching uncompressed vector. createVector makes an
 * empty vector, and createVectorFromPlan builds one over a received buffer holding valueCount
 * entries. Both choose the nullable or non-nullable class from the field's nullability, and BINARY
 * always uses VarBinaryColumn.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.planner.rel.FieldAccessor;

public class PlainValuesVector extends FederateType {
  public PlainValuesVector() {
    super();
  }

  public PlainValuesVector(VectorType vectorType) {
    super(vectorType);
  }

  @Override
  public String extensionName() {
    return "siren.plain_values";
  }

  @Override
  public ArrowType deserialize(ArrowType storageType, String serializedData) {
    // serializedData must be exactly a constant name: "SHORT" works, while "short" makes valueOf
    // throw IllegalArgumentException.
    return new PlainValuesVector(VectorType.valueOf(serializedData));
  }

  @Override
  public ArrowVector createVector(String name, FieldType fieldType, BufferAllocator allocator) {
    // A null vectorType fails here with NullPointerException before any case is chosen.
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        return  new VarBinaryColumn(name, allocator);
      case SHORT:
        return fieldType.isNullable() ? new NullableShortVector(name, allocator) : new ShortVector(name, allocator);
      case INT:
        return fieldType.isNullable() ? new NullableInt4Column(name, allocator) : new Int4Column(name, allocator);
      case LONG:
        return fieldType.isNullable() ? new NullableInt8Column(name, allocator) : new Int8Column(name, allocator);
      // A VectorType constant without a case above ends here as EnumConstantNotPresentException.
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }

  @Override
  public ArrowVector createVectorFromPlan(FieldAccessor field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        return  new VarBinaryColumn(field.getName(), allocator, arrowBuf, valueCount);
      case SHORT:
        // Nullability comes from the plan field, so whether the buffer is read with validity bits
        // follows field.isNullable().
        return field.isNullable() ? new NullableShortVector(field.getName(), allocator, arrowBuf, valueCount) : new ShortVector(field.getName(), allocator, arrowBuf, valueCount);
      case INT:
        return field.isNullable() ? new NullableInt4Column(field.getName(), allocator, arrowBuf, valueCount) : new Int4Column(field.getName(), allocator, arrowBuf, valueCount);
      case LONG:
        return field.isNullable() ? new NullableInt8Column(field.getName(), allocator, arrowBuf, valueCount) : new Int8Column(field.getName(), allocator, arrowBuf, valueCount);
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }
}
