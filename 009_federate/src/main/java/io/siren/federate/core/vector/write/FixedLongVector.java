/*
 * Writes each value as a full 8-byte long into a pre-sized buffer, with no narrowing or capacity
 * check.
 */
package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.memory.ManagedArrowBuffer;

public class FixedLongVector extends FixedWriteableVector {

  public FixedLongVector(ManagedArrowBuffer byteBuffer) {
    super(byteBuffer);
  }

  @Override
  public void write(long value) throws IOException {
    arrowBuf.writeLong(value);
  }

}
