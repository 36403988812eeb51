/*
 * Writes each value as a 4-byte int into a pre-sized buffer, keeping only the low 32 bits of the
 * long.
 */
package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.memory.ManagedArrowBuffer;

public class FixedIntVector extends FixedWriteableVector {

  public FixedIntVector(ManagedArrowBuffer managedByteBuffer) {
    super(managedByteBuffer);
  }

  @Override
  public void write(long value) throws IOException {
    arrowBuf.writeInt((int) value);
  }

}
