package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.schema.buffer.ManagedByteBuffer;

public class FixedLongVector extends FixedWriteableVector {

  public FixedLongVector(ManagedByteBuffer byteBuffer) {
    super(byteBuffer);
  }

  @Override
  public void write(long value) throws IOException {
    // Writes all eight bytes, with no check against the allocated size.
    arrowBuf.writeLong(value);
  }

}
