/*
 * Arrow extension type that marks a field as run-length encoded and picks the vector class from
 * its VectorType. The type name round-trips through deserialize, and the two createVector
 * overloads build either an empty vector to fill by appending or one decoded from a received
 * buffer with a known value count.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

import io.siren.federate.core.planner.physical.ProjectField;

public class RunLengthExtensionType extends ArrowFieldType {
  public RunLengthExtensionType() {
    super();
  }
  public RunLengthExtensionType(VectorType type) {
    super(type);
  }
  @Override
  public String extensionName() {
    return "siren.run_length_encoded_values";
  }

  /**
   * The serialized data is a VectorType constant's name; valueOf throws IllegalArgumentException
   * for any other string.
   */
  public ArrowType deserialize(ArrowType storageType, String serializedData) {
    return new RunLengthExtensionType(VectorType.valueOf(serializedData));
  }

  /**
   * Binary values have no run-length vector, so that case is rejected in both overloads.
   */
  @Override
  public ArrowVectorWrapper createVector(Field field, BufferAllocator allocator) {
    switch (type) {
      case BINARY:
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new ShortRunLengthVector();
      case INT:
        return new IntRunLengthVector();
      case LONG:
        return new LongRunLengthVector();
      default:
        throw new EnumConstantNotPresentException(VectorType.class, type.toString());
    }
  }

  @Override
  public ArrowVectorWrapper createVector(ProjectField field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    switch (type) {
      case BINARY:
        throw new UnsupportedOperationException("cannot create a RLE binary vector");
      case SHORT:
        return new ShortRunLengthVector(arrowBuf, valueCount);
      case INT:
        return new IntRunLengthVector(arrowBuf, valueCount);
      case LONG:
        return new LongRunLengthVector(arrowBuf, valueCount);
      default:
        throw new EnumConstantNotPresentException(VectorType.class, type.toString());
    }
  }
}
