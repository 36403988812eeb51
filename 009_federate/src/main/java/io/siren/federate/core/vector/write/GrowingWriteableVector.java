/*
 * Base for vectors that spread their values over a list of buffers from the buffer manager.
 * Subclasses call ensureWritable before each write into arrowBuf, which always points at the last
 * buffer in the list. That call adds a buffer when needed, sized by the growing strategy and
 * capped by maxBufferSize. getBuffer exposes the list as one view, and release frees every buffer.
 */
package io.siren.federate.core.vector.write;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.CompositeBuffer;
import io.siren.federate.core.memory.ManagedArrowBuffer;
import io.siren.federate.core.vector.write.PayloadKind.GrowingStrategy;
import org.apache.arrow.memory.ArrowBuf;

/**
 * A vector that grows as data is added, by aggregating multiple buffers.
 */
public abstract class GrowingWriteableVector implements WriteableVector<GrowingWriteableVector> {

  private final GrowingStrategy growingStrategy;
  private final List<ManagedArrowBuffer> buffers = new ArrayList<>();
  private final ManagedBufferManager bufferManager;
  protected ArrowBuf arrowBuf;
  /**
   * This counts bytes reserved in the current buffer, not bytes written; it is reset whenever a
   * new buffer becomes current.
   */
  private long bytesInCurrentBuffer;

  protected GrowingWriteableVector(GrowingStrategy growingStrategy, ManagedBufferManager bufferManager,
                                   int initialCapacity) {
    this.growingStrategy = growingStrategy;
    this.bufferManager = bufferManager;
    // With a zero capacity no buffer is allocated and arrowBuf stays null, so the first
    // ensureWritable call allocates one.
    if (initialCapacity != 0) {
      ManagedArrowBuffer byteBuffer = bufferManager.allocate(initialCapacity);
      this.buffers.add(byteBuffer);
      this.arrowBuf = byteBuffer.getBuffer();
    }
  }

  @VisibleForTesting
  int getBufferCount() {
    return buffers.size();
  }

  @Override
  public void append(GrowingWriteableVector other) {
    // Adds the other vector's buffers after this one's, in order, without copying their contents.
    for (ManagedArrowBuffer byteBuffer : other.buffers) {
      buffers.add(byteBuffer);
    }
    if (!other.buffers.isEmpty()) {
      // If the other vector holds buffers, later writes continue in its last buffer from its byte
      // count; if it holds none, this vector's current buffer is kept.
      arrowBuf = other.arrowBuf;
      bytesInCurrentBuffer = other.bytesInCurrentBuffer;
    }
  }

  /**
   * Returns the max buffer size accepted by this writeable vector, in number of bytes.
   *
   * @return the max buffer size
   */
  protected abstract int maxBufferSize();

  /**
   * Ensures that the current buffer has enough space left to write the provided number of bytes.
   * <p>
   * Appends a new buffer if necessary.
   *
   * @param bytesToWrite number of bytes to write
   */
  protected void ensureWritable(int bytesToWrite) {
    // A new buffer is taken only when there is none yet or the reserved count has reached the
    // capacity; for example, a 4000-byte int buffer switches after 1000 writes.
    if (arrowBuf == null || bytesInCurrentBuffer >= arrowBuf.capacity()) {
      // With no buffer yet, the size of the pending value is the base the strategy grows from.
      int oldCapacity = arrowBuf == null ? bytesToWrite : (int) arrowBuf.capacity();
      // new buffer
      final int newCapacity = Math.min(maxBufferSize(), growingStrategy.newCapacity(oldCapacity));
      buffers.add(bufferManager.allocate(newCapacity));
      arrowBuf = this.buffers.get(buffers.size() - 1).getBuffer();
      bytesInCurrentBuffer = 0;
    }

    // The reservation is counted after any switch, so in a fresh buffer the count starts at the
    // size of this value.
    bytesInCurrentBuffer += bytesToWrite;
  }

  @Override
  public ByteView getBuffer() throws IOException {
    // A single buffer is returned directly, which avoids building a composite; with no buffers at
    // all, an empty composite is returned.
    if (buffers.size() == 1) {
      return buffers.get(0);
    }
    CompositeBuffer compositeByteBuffer = new CompositeBuffer(buffers.size());

    for (ManagedArrowBuffer byteBuffer : buffers) {
      compositeByteBuffer.addComponent(byteBuffer);
    }
    return compositeByteBuffer;
  }

  @Override
  public void release() {
    Throwable throwable = null;
    // Release is attempted on every buffer even if one fails, so a single failure does not leave
    // the others allocated.
    for (ManagedArrowBuffer buffer : buffers) {
      try {
        buffer.release();
      } catch (Throwable e) {
        if (throwable == null) {
          throwable = e;
        } else {
          throwable.addSuppressed(e);
        }
      }
    }
    buffers.clear();

    if (throwable != null) {
      // The first failure is rethrown once the list is cleared, with later failures attached as
      // suppressed; checked throwables come back wrapped in a RuntimeException.
      throw Throwables.propagate(throwable);
    }
  }
}
