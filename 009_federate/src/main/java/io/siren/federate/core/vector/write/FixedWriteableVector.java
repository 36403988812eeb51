package io.siren.federate.core.vector.write;

import io.siren.federate.core.schema.buffer.BufferView;
import io.siren.federate.core.schema.buffer.ManagedByteBuffer;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Writes into one buffer allocated up front, with no capacity check here, so callers must not
 * write more values than the size given at allocation.
 */
public abstract class FixedWriteableVector implements WriteableVector<FixedWriteableVector> {

  protected ManagedByteBuffer buffer;
  protected ArrowBuf arrowBuf;

  protected FixedWriteableVector(ManagedByteBuffer managedByteBuffer) {
    this.buffer = managedByteBuffer;
    this.arrowBuf = managedByteBuffer.getArrowBuf();
  }

  @Override
  public void append(FixedWriteableVector vector) {
    throw new UnsupportedOperationException("FixedWriteableVector does not support appending vectors.");
  }

  @Override
  public BufferView getBuffer() throws IOException {
    return buffer;
  }

  @Override
  public void release() {
    buffer.release();
    buffer = null;
    arrowBuf = null;
  }

}
