/*
 * Base for vectors that write into one buffer allocated up front. There is no capacity check here,
 * so the size chosen at allocation limits how many values fit; getBuffer returns that buffer as
 * is.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.ManagedArrowBuffer;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;

public abstract class FixedWriteableVector implements WriteableVector<FixedWriteableVector> {

  protected ManagedArrowBuffer buffer;
  protected ArrowBuf arrowBuf;

  protected FixedWriteableVector(ManagedArrowBuffer managedByteBuffer) {
    this.buffer = managedByteBuffer;
    this.arrowBuf = managedByteBuffer.getBuffer();
  }

  @Override
  public void append(FixedWriteableVector vector) {
    // A fixed vector owns exactly one buffer sized in advance, so merging another vector into it
    // is refused.
    throw new UnsupportedOperationException("FixedWriteableVector does not support appending vectors.");
  }

  @Override
  public ByteView getBuffer() throws IOException {
    return buffer;
  }

  @Override
  public void release() {
    buffer.release();
    // The fields are cleared after the buffer is released, so any later write or getBuffer fails
    // with NullPointerException instead of touching freed memory.
    buffer = null;
    arrowBuf = null;
  }

}
