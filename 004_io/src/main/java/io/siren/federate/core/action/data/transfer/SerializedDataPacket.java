/*
 * Holds a data packet as the raw bytes received from the wire, in one Arrow buffer taken from the
 * given allocator. It can be written out again unchanged, handed to another buffer manager, or
 * decoded once into a batch through PacketCodec.readVectors. After decoding it is marked as
 * consumed.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.collector.batch.Batch;
import io.siren.federate.core.io.collector.batch.BatchImpl;
import io.siren.federate.core.io.vector.ArrowVector;
import io.siren.federate.core.planner.rel.FieldAccessor;
import io.siren.federate.core.util.ArrowBufIO;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.IOUtils;

import org.apache.arrow.memory.ArrowBuf;

public class SerializedDataPacket extends AbstractDataPacket implements Writeable {

  /**
   * Not final: toBatch swaps it for the allocator's empty buffer after releasing it.
   */
  private ArrowBuf buffer;

  private SerializedDataPacket(SerializedDataPacket that, ArrowBuf buffer) {
    super(that.schemaChecksum, that.path, that.size);
    this.buffer = buffer;
  }

  public SerializedDataPacket(BufferAllocator allocator, StreamInput in) throws IOException {
    // Reads the header in the order writeTo and PacketCodec.writeMerged write it: checksum, path,
    // row count.
    super(in.readInt(), in.readStringList(), in.readVInt());

    // open arrow buffer for writing, sized by the number of serialized bytes
    final int size = in.readVInt();
    // Allocation runs inside doPrivileged, so it is checked against this code's permissions rather
    // than the caller's.
    buffer = AccessController.doPrivileged(
        (PrivilegedAction<ArrowBuf>) () -> ArrowBufIO.allocate(allocator, size));

    ArrowBufIO.readInto(in, buffer, size);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeInt(schemaChecksum);
    out.writeStringCollection(path);

    // number of rows in this vector
    out.writeVInt(size);
    // writerIndex is the number of bytes filled, which matches the size the reading constructor
    // allocates.
    out.writeVInt(buffer.writerIndex());

    ArrowBufIO.write(buffer, out);
  }

  @Override
  public Batch toBatch(BufferAllocator allocator, FieldAccessor[] fields) {
    checkNotClosed();
    // Marked consumed before decoding, so even a failed decode makes later toBatch or transferWith
    // calls throw.
    closed = true;
    ArrowVector[] sharedVectors = null;

    try {
      sharedVectors = PacketCodec.readVectors(allocator, buffer, fields, size);
      return new BatchImpl(path, fields, size, sharedVectors);
    } catch (Exception e) {
      if (sharedVectors != null) {
        IOUtils.closeWhileHandlingException(sharedVectors);
      }
      throw e;
    } finally {
      // This packet's reference is dropped on success and on failure alike, and the empty buffer
      // takes its place for a later close.
      buffer.getReferenceManager().release();
      buffer = allocator.getEmpty();
    }
  }

  @Override
  public SerializedDataPacket transferWith(BufferManager bufferManager) {
    checkNotClosed();
    ArrowBuf newBuf = null;

    try {
      // sharing the buffer to get the reference
      newBuf = buffer.slice();

      // transferring the ownership of reference
      newBuf = newBuf.getReferenceManager().transferOwnership(newBuf, bufferManager.getAllocator()).getTransferredBuffer();
      // The new packet reuses this packet's checksum, path and size; only the buffer differs.
      return new SerializedDataPacket(this, newBuf);
    } catch (Exception e) {
      if (newBuf != null) {
        newBuf.getReferenceManager().release();
      }
      throw e;
    }
  }

  @Override
  public void close() {
    buffer.close();
  }
}
