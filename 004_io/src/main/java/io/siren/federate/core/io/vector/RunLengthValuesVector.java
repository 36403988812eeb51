/*
 * Arrow extension type named "siren.run_length_encoded_values" whose serialized data is a
 * VectorType constant name. It produces run-length vectors for SHORT, INT and LONG. createVector
 * returns an empty vector to append to, and loadVector builds one from a received buffer of run
 * pairs and its valueCount. BINARY is refused in both methods.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.planner.physical.ProjectField;

public class RunLengthValuesVector extends VectorExtensionType {
  public RunLengthValuesVector() {
    super();
  }

  public RunLengthValuesVector(VectorType vectorType) {
    super(vectorType);
  }

  @Override
  public String extensionName() {
    return "siren.run_length_encoded_values";
  }

  @Override
  public ArrowType deserialize(ArrowType storageType, String serializedData) {
    // serializedData must match a constant name exactly, or valueOf throws
    // IllegalArgumentException.
    return new RunLengthValuesVector(VectorType.valueOf(serializedData));
  }

  @Override
  public ValueVector createVector(Field field, BufferAllocator allocator) {
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        // BINARY has no run-length vector here, so it is rejected with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new RunLengthShortVector();
      case INT:
        return new RunLengthIntVector();
      case LONG:
        return new RunLengthLongVector();
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }

  @Override
  public ValueVector loadVector(ProjectField field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    switch (Objects.requireNonNull(vectorType)) {
      case BINARY:
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new RunLengthShortVector(arrowBuf, valueCount);
      case INT:
        return new RunLengthIntVector(arrowBuf, valueCount);
      case LONG:
        return new RunLengthLongVector(arrowBuf, valueCount);
      default:
        throw new EnumConstantNotPresentException(VectorType.class, vectorType.toString());
    }
  }
}
