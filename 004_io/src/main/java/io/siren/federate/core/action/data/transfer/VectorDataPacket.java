/*
 * Wraps the Arrow vectors of one DataOutput as a packet, with the checksum of its schema computed
 * up front. The vectors can be shared into a batch once, or moved to another buffer manager as a
 * new packet. PacketCodec also reads them when it merges a bucket for the wire.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.collector.batch.Batch;
import io.siren.federate.core.io.collector.batch.BatchImpl;
import io.siren.federate.core.io.collector.CollectorSchemas;
import io.siren.federate.core.io.data.DataOutput;
import io.siren.federate.core.io.vector.ArrowVector;
import io.siren.federate.core.planner.rel.FieldAccessor;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;

public class VectorDataPacket extends AbstractDataPacket {

  private final ArrowVector[] vectors;
  private final Schema schema;

  /**
   * Copy with new vectors; schema, checksum, path and size are taken from the source packet.
   */
  private VectorDataPacket(VectorDataPacket that, ArrowVector[] vectors) {
    super(that.schemaChecksum, that.path, that.size);
    this.schema = that.schema;
    this.vectors = vectors;
  }

  /**
   * Checksum, path, size, schema and vectors are all read from the output.
   */
  public VectorDataPacket(DataOutput output) {
    super(CollectorSchemas.computeSchemaChecksum(output.getSchema()), output.getPath(), output.getSize());
    this.schema = output.getSchema();
    this.vectors = output.getVectors();
  }

  public Schema getSchema() {
    return schema;
  }

  public ArrowVector[] getVectors() {
    return vectors;
  }

  @Override
  public Batch toBatch(BufferAllocator allocator, FieldAccessor[] fields) {
    checkNotClosed();

    // Marked consumed before sharing, so even a failure blocks a second use.
    closed = true;
    ArrowVector[] sharedVectors = new ArrowVector[vectors.length];

    // share each vector with the target allocator
    try {
      for (int i=0; i<vectors.length; i++) {
        // Shared with the batch's allocator; this packet's own vectors stay open until close.
        sharedVectors[i] = vectors[i].shareWith(allocator);
      }
      return new BatchImpl(path, fields, size, sharedVectors);
    } catch (Exception e) {
      // Closes whichever vectors were already shared; slots not yet filled are null.
      IOUtils.closeWhileHandlingException(sharedVectors);
      throw e;
    }
  }

  @Override
  public VectorDataPacket transferWith(BufferManager bufferManager) {
    checkNotClosed();
    ArrowVector[] sharedVectors = new ArrowVector[vectors.length];

    try {
      for (int i=0; i<vectors.length; i++) {
        // Unlike toBatch, this does not mark the packet consumed, so it can be transferred again,
        // for example once for each node request.
        sharedVectors[i] = vectors[i].transferWith(bufferManager);
      }
      return new VectorDataPacket(this, sharedVectors);
    } catch (Exception e) {
      IOUtils.closeWhileHandlingException(sharedVectors);
      throw e;
    }
  }

  @Override
  public void close() {
    try {
      IOUtils.close(vectors);
    } catch (IOException e) {
      // The IOException from closing is rethrown unchecked to fit ReleasablePacket.close.
      throw new ElasticsearchException("failed to close vectors", e);
    }
  }
}
