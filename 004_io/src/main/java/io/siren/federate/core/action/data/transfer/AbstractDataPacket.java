package io.siren.federate.core.action.data.transfer;

import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;

import io.siren.federate.core.io.buffer.UsedBufferException;
import io.siren.federate.core.io.collector.batch.Batch;
import io.siren.federate.core.io.vector.BufferTransferable;
import io.siren.federate.core.planner.rel.FieldAccessor;

/**
 * Base for packets that carry the rows of one path. A packet can be consumed once: after that,
 * toBatch and transferWith throw UsedBufferException.
 */
public abstract class AbstractDataPacket implements ReleasablePacket, BufferTransferable<AbstractDataPacket> {

  /**
   * Subclasses set this when the packet is consumed.
   */
  protected boolean closed;

  protected final int schemaChecksum;
  protected final List<String> path;
  /**
   * Number of rows, not bytes.
   */
  protected final int size;

  AbstractDataPacket(int schemaChecksum, List<String> path, int size) {
    this.schemaChecksum = schemaChecksum;
    // The path must not be null. It keys the buckets and is passed on to the batch.
    this.path = Objects.requireNonNull(path);
    this.size = size;
  }

  /**
   * Utility method for the sub classes. Throws if the packet was already consumed.
   */
  protected void checkNotClosed() {
    if (closed) {
      throw new UsedBufferException(getClass());
    }
  }

  /**
   * Checksum of the Arrow schema of this vector data.
   */
  public int getSchemaChecksum() {
    return schemaChecksum;
  }

  public int getSize() {
    return size;
  }

  public List<String> getPath() {
    return path;
  }

  /**
   * Consume the data packet and produce the batch.
   */
  public abstract Batch toBatch(BufferAllocator allocator, FieldAccessor[] fields);

  @Override
  public String toString() {
    return String.format("[%s,size=%s]", path, size);
  }
}
