package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.schema.buffer.ManagedByteBuffer;

public class FixedIntVector extends FixedWriteableVector {

  public FixedIntVector(ManagedByteBuffer managedByteBuffer) {
    super(managedByteBuffer);
  }

  @Override
  public void write(long value) throws IOException {
    // Narrowed to 32 bits; each value takes four bytes.
    arrowBuf.writeInt((int) value);
  }

}
