/*
 * Encodes and decodes the column layout of a serialized data packet. writePackets writes a header
 * (schema checksum, path, row count, byte count) and then one block per column. Each block is a
 * one-byte type id, a column size and the column bytes. When several vector packets are merged,
 * each column's bytes from all packets form one block. readVectors walks those blocks in a
 * received buffer and builds one vector per field accessor, so the accessors must match the
 * columns in number and order.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.collector.CollectorSchemas;
import io.siren.federate.core.io.vector.ArrowVector;
import io.siren.federate.core.io.vector.FederateType;
import io.siren.federate.core.planner.rel.FieldAccessor;
import io.siren.federate.core.util.BitSetUtil;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

public class PacketCodec {

  private PacketCodec() {}

  /**
   * One type-id byte plus the four-byte column size read by getInt.
   */
  private static final int COLUMN_HEADER_SIZE = 5;

  /**
   * Example: two columns of 8 and 12 bytes start at offsets 0 and 13, so pos ends at 13 + 17 = 30,
   * which must equal the readable bytes.
   */
  public static ArrowVector[] readVectors(BufferAllocator allocator, ArrowBuf arrowBuf,
                                           FieldAccessor[] fields, int valueCount) {
    ArrowVector[] vectors = new ArrowVector[fields.length];
    int pos = 0;

    // Offsets here are absolute, so the slices line up with the columns only when reading starts
    // at zero.
    if (arrowBuf.readerIndex() != 0) {
      throw new ElasticsearchException("ArrowBuf should be positioned as zero");
    }

    for (int i = 0; i < fields.length; i++) {
      byte typeId = arrowBuf.getByte(pos);
      int columnSize = arrowBuf.getInt(pos+1);

       // Using slice will be OK, since we positioned arrowBuf at 0.
       // The position inside the vector starts also from zero.
      ArrowBuf columnBuf = arrowBuf.slice(pos + 5, columnSize);

      try {
        // The type id from the stream and the accessor's vector type together choose how the
        // column is decoded over its slice for valueCount rows.
        vectors[i] = FederateType.fromId(typeId, fields[i].getVectorType())
            .createVectorFromPlan(fields[i], allocator, columnBuf, valueCount);

        pos += COLUMN_HEADER_SIZE + columnSize;
      } catch (Exception e) {
        // Closes the vectors already built, so a failure part-way through leaves none of them
        // open.
        for (int j = 0; j < i; j ++) {
          try {
            vectors[j].close();
          } catch (Exception ve) {
            e.addSuppressed(ve);
          }
        }
        throw e;
      }
    }

    // Leftover bytes mean the fields don't match what was written, so all vectors are closed
    // before failing.
    if (arrowBuf.readableBytes() != pos) {
      IOUtils.closeWhileHandlingException(vectors);
      throw new ElasticsearchException(
          "{} bytes of the arrowbuf was not read",
          arrowBuf.readableBytes() - pos);
    }

    return vectors;
  }

  /**
   * Expects a non-empty bucket.
   */
  public static void writePackets(List<? extends AbstractDataPacket> packets, StreamOutput out) throws IOException {
    assert !packets.isEmpty();

    // fast pass, sharing ArrowBuf
    // can be reading/writing the buffer in highly optimized way
    if (packets.size() == 1 && packets.get(0) instanceof SerializedDataPacket) {
      SerializedDataPacket packet = (SerializedDataPacket) packets.get(0);
      packet.writeTo(out);
    } else {
      // merge the vectors of all packets into a single serialized packet
      writeMerged((List) packets, out);
    }
  }

  private static void writeMerged(List<VectorDataPacket> packets, StreamOutput out) throws IOException {
    // Sizes are summed first because the header carries the total row count and byte count before
    // any column bytes.
    int totalSize = 0;

    {
      int totalSerializedBytes = 0;
      // Only the first packet's vectors get true; the flag is passed the same way again when the
      // fields are written.
      boolean isFirstPacketVector = true;
      for (VectorDataPacket packet : packets) {
        totalSize += packet.getSize();

        for (ArrowVector vector : packet.getVectors()) {
          totalSerializedBytes += vector.getSerializedSize(isFirstPacketVector);
        }

        isFirstPacketVector = false;
      }

      // Checksum, path and field types come from the first packet, so all packets in the bucket
      // are taken to share its schema.
      final VectorDataPacket packet0 = packets.get(0);
      int nVectors = packet0.getVectors().length;

      out.writeInt(packet0.getSchemaChecksum());
      out.writeStringCollection(packet0.getPath());
      // number of rows in this vector
      out.writeVInt(totalSize);
      // Example: three columns with 100 serialized bytes in total give 100 + 3 * 5 = 115.
      out.writeVInt(totalSerializedBytes + nVectors * COLUMN_HEADER_SIZE);

      for (int i=0; i<nVectors; i++) {
        final Field field = packet0.getSchema().getFields().get(i);

        int columnSize = 0;
        isFirstPacketVector = true;
        for (VectorDataPacket packet : packets) {
          columnSize += packet.getVectors()[i].getSerializedSize(isFirstPacketVector);
          isFirstPacketVector = false;
        }

        byte typeId = FederateType.idOf(field.getType());

        // one byte for type id
        out.writeByte(typeId);
        BitSetUtil.writeColumnSize(columnSize, out);

        // For each part of the column, as counted by the field's type tag, that part from every
        // packet is written in packet order before the next part.
        for (int fieldi=0; fieldi < CollectorSchemas.getFieldTypeTag(field); fieldi++) {
          isFirstPacketVector = true;

          for (VectorDataPacket packet : packets) {
            packet.getVectors()[i].writeField(fieldi, isFirstPacketVector, out);
            isFirstPacketVector = false;
          }
        }
      }
    }
  }
}
