/*
 * Defines and handles the byte layout of a serialized packet. readColumns walks a buffer column by
 * column, reading a 9-byte header and then slicing the body into a ValueVector. writeSingle
 * re-emits a packet that already holds serialized bytes. writeMerged concatenates several local
 * packets of one bucket into a single serialized packet. Both writers emit version, key, row
 * count, byte count and then the bytes, which is the order in which DataPacket's stream
 * constructor reads them back.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.util.ArrowBufUtil;
import io.siren.federate.core.util.LittleEndian;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

/**
 * The binary format of a packet buffer is:
 *      -  9 byte header of column
 *      - column data for each column
 * Format of one column buffer
 *      - 1 byte typeid of vector
 *      - 4 byte sub-typeid of vector
 *      - 4 byte length of vector body
 *      - vector body
 */
public class PacketSerializer {
    /**
     * 1 + 4 + 4 = 9 bytes. For example, two columns with bodies of 16 and 8 bytes take 9 + 16 + 9
     * + 8 = 42 bytes in all.
     */
    private static final int COLUMN_HEADER_SIZE = Byte.BYTES +              /* The byte representing the Field Type */
                                                  Integer.BYTES +           /* The Integer representing the VectorType */
                                                  Integer.BYTES;            /* The Integer representing the size of the buffer */

    private PacketSerializer() {}

    /**
     * Read a value vector from a data packet.
     */
    public static ValueVector[] readColumns(BufferAllocator allocator, ArrowBuf arrowBuf, ProjectField[] fields, int valueCount) {
        ValueVector[] vectors = new ValueVector[fields.length];
        int pos = 0;
        // Header positions are absolute offsets from zero, and the final check compares
        // readableBytes with pos, so a buffer that has been partly read would be misread.
        if (arrowBuf.readerIndex() != 0) {
            throw new ElasticsearchException("ArrowBuf should be positioned at zero");
        }
        for (int i = 0; i < fields.length; i++) {
            try {
                // Read Header:
                byte typeId = arrowBuf.getByte(pos);
                int vectorTypeOrdinal = arrowBuf.getInt(pos + Byte.BYTES);
                int columnSize = arrowBuf.getInt(pos + Byte.BYTES + Integer.BYTES);
                // Advance position and slice the correct amount of bytes:
                ArrowBuf columnBuf = arrowBuf.slice(pos + COLUMN_HEADER_SIZE, columnSize);
                // The vector kind is rebuilt from the type id and from the VectorType ordinal that
                // writeMerged stored.
                vectors[i] = VectorExtensionType.create(typeId, VectorType.values()[vectorTypeOrdinal])
                                    .loadVector(fields[i], allocator, columnBuf, valueCount);
                pos += COLUMN_HEADER_SIZE + columnSize;
            } catch (Exception e) {
                // Vectors already loaded for earlier columns are closed before rethrowing, with
                // any close failures attached as suppressed exceptions.
                for (int j = 0; j < i; j++) { // Close vectors
                    try {
                        vectors[j].close();
                    } catch (Exception ve) {
                        e.addSuppressed(ve);
                    }
                }
                throw e;
            }
        }
        // Every byte must belong to some column; leftover bytes mean the fields array does not
        // match what was written, so the loaded vectors are closed and the read fails.
        if (arrowBuf.readableBytes() != pos) {
            IOUtils.closeWhileHandlingException(vectors);
            throw new ElasticsearchException("{} bytes of the arrowbuf was not read", arrowBuf.readableBytes() - pos);
        }
        return vectors;
    }

    public static void writeSingle(List<DataPacket> packets, StreamOutput out) throws IOException {
        // Only buckets that came from a stream reach this path, and each of them holds exactly one
        // packet.
        assert packets.size() == 1;
        DataPacket packet = packets.get(0);
        out.writeInt(Releasable.VERSION);
        out.writeStringCollection(packet.getKey());
        out.writeVInt(packet.getRowCount());
        // The byte count is the buffer's writerIndex, which sliceTransfer carries over to
        // transferred buffers.
        out.writeVInt(packet.getBuffer().writerIndex());
        ArrowBufUtil.writeBuffer(packet.getBuffer(), out);
    }

    public static void writeMerged(List<DataPacket> packets, StreamOutput out) throws IOException {
        assert !packets.isEmpty();
        final DataPacket packet0 = packets.get(0);
        final int nVectors = packet0.getDataOutput().getSchema().getFields().size();
        // The first pass sums row counts and all column sizes across packets, because the total
        // row count and byte length must be written before any column data.
        int totalSize = 0;
        int totalSerializedBytes = 0;
        // getColumnSize is told whether the packet is the first in the bucket; the flag is true
        // for the first packet only, in every pass.
        boolean isFirstPacketVector = true;
        for (DataPacket packet : packets) {
            totalSize += packet.getRowCount();
            for (int i = 0; i < nVectors; i++) {
                totalSerializedBytes += packet.getDataOutput().getColumnSize(i, isFirstPacketVector);
            }
            isFirstPacketVector = false;
        }
        out.writeInt(Releasable.VERSION);
        out.writeStringCollection(packet0.getKey());
        out.writeVInt(totalSize);
        // The byte count adds one 9-byte header per column; for example, 3 columns with 100 body
        // bytes give 127.
        out.writeVInt(totalSerializedBytes + COLUMN_HEADER_SIZE * nVectors);
        for (int i = 0; i < nVectors; i++) {
            Field field = packet0.getDataOutput().getSchema().getFields().get(i);
            int columnSize = 0;
            // The column size is summed again per column, because the header must state this
            // column's body length before its bytes are written.
            isFirstPacketVector = true;
            for (DataPacket packet : packets) {
                columnSize += packet.getDataOutput().getColumnSize(i, isFirstPacketVector);
                isFirstPacketVector = false;
            }
            byte typeId = VectorExtensionType.idOf(field.getType());
            out.writeByte(typeId);
            // Header ints are written little-endian to match how readColumns reads them back with
            // getInt.
            LittleEndian.writeInt(VectorType.fromArrowType(field.getType()).ordinal(), out);
            LittleEndian.writeInt(columnSize, out);
            // For each sub-part of the column, every packet writes its share in bucket order, so
            // the written bytes must add up to the columnSize stated in the header.
            for (int fieldi = 0; fieldi < SchemaUtils.getFieldCode(field); fieldi++) {
                isFirstPacketVector = true;
                for (DataPacket packet : packets) {
                    packet.getDataOutput().writeColumn(i, fieldi, isFirstPacketVector, out);
                    isFirstPacketVector = false;
                }
            }
        }
    }

}
