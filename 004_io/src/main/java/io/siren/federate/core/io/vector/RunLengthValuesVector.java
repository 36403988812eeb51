package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.planner.rel.FieldAccessor;

/**
 * Arrow extension type for run-length encoded short, int and long columns; binary has no
 * run-length form.
 */
public class RunLengthValuesVector extends FederateType {
  public RunLengthValuesVector() {
    super();
  }

  public RunLengthValuesVector(VectorType vectorType) {
    super(vectorType);
  }

  @Override
  public String extensionName() {
    // Extension name under which this type is registered and looked up; changing it breaks reading
    // of data written with the old name.
    return "siren.run_length_encoded_values";
  }

  @Override
  public ArrowType deserialize(ArrowType storageType, String serializedData) {
    // serializedData must be the exact name of a VectorType constant, or valueOf throws.
    return new RunLengthValuesVector(VectorType.valueOf(serializedData));
  }

  @Override
  public ArrowVector createVector(String name, FieldType fieldType, BufferAllocator allocator) {
    // Returns an empty vector that is filled by appending values in order.
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new RunLengthShortVector(name);
      case INT:
        return new RunLengthIntVector(name);
      case LONG:
        return new RunLengthLongVector(name);
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }

  @Override
  public ArrowVector createVectorFromPlan(FieldAccessor field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    // Decodes runs from the buffer; construction fails unless the run lengths sum to valueCount.
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new RunLengthShortVector(arrowBuf, field.getName(), valueCount);
      case INT:
        return new RunLengthIntVector(arrowBuf, field.getName(), valueCount);
      case LONG:
        return new RunLengthLongVector(arrowBuf, field.getName(), valueCount);
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }
}
