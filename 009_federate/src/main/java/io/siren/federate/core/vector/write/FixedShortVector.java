/*
 * Writes each value as a 2-byte short into a pre-sized buffer, keeping only the low 16 bits of the
 * long.
 */
package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.memory.ManagedArrowBuffer;

public class FixedShortVector extends FixedWriteableVector {

  public FixedShortVector(ManagedArrowBuffer byteBuffer) {
    super(byteBuffer);
  }

  @Override
  public void write(long value) throws IOException {
    arrowBuf.writeShort((short) value);
  }

}
