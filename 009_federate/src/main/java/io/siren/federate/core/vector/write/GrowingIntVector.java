/*
 * Stores 4-byte ints in a chain of buffers that grows as values arrive. No single buffer is larger
 * than MAX_BUFFER_SIZE bytes, and ensureWritable runs before each write.
 */
package io.siren.federate.core.vector.write;

import java.io.IOException;

import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.vector.write.PayloadKind.GrowingStrategy;

public class GrowingIntVector extends GrowingWriteableVector {

  private static final int MAX_BUFFER_SIZE = 1 << 22; // 4Mb

  public GrowingIntVector(GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
    // The first buffer is capped at MAX_BUFFER_SIZE >> 2 bytes, which is 1,048,576; for example,
    // 1000 tuples ask for 4000 bytes and get that amount.
    super(growingStrategy, bufferManager, Math.min(initialCapacity, MAX_BUFFER_SIZE >> 2));
  }

  @Override
  protected int maxBufferSize() {
    return MAX_BUFFER_SIZE;
  }

  @Override
  public void write(long value) throws IOException {
    ensureWritable(Integer.BYTES);
    arrowBuf.writeInt((int) value);
  }
}
