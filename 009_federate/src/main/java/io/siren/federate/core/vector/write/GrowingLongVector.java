/*
 * Stores 8-byte longs in a chain of buffers that grows as values arrive. No single buffer is
 * larger than MAX_BUFFER_SIZE bytes, and ensureWritable runs before each write.
 */
package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.vector.write.PayloadKind.GrowingStrategy;

public class GrowingLongVector extends GrowingWriteableVector {

  private static final int MAX_BUFFER_SIZE = 1 << 23; // 8Mb

  public GrowingLongVector(GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
    // The first buffer is capped at MAX_BUFFER_SIZE >> 2 bytes, which is 2,097,152; for example,
    // 1000 tuples ask for 8000 bytes and get that amount.
    super(growingStrategy, bufferManager, Math.min(initialCapacity, MAX_BUFFER_SIZE >> 2));
  }

  @Override
  protected int maxBufferSize() {
    return MAX_BUFFER_SIZE;
  }

  @Override
  public void write(long value) throws IOException {
    ensureWritable(Long.BYTES);
    arrowBuf.writeLong(value);
  }
}
