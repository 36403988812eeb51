/*
 * Serializes a group of OutputDataPackets that share a path as one packet whose columns are the
 * packets' vectors joined end to end. The constructor computes the row count and the byte size of
 * the column data plus headers ahead of time, and serialize uses that size to allocate an Arrow
 * buffer. writeColumns lays out the columns the same way for both targets and adds the packet
 * header only when it writes to a stream, so writeTo sends the same layout that SerializedBucket
 * sends for the serialized form.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.tuple.upload.SchemaFields;
import io.siren.federate.core.io.vector.ArrowBufOutputStream;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.util.ByteUtils;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ColumnBucket extends DataBucket {

    private final int size;
    private final long serializedBytes;

    public ColumnBucket(List<DataPacket> packets) {
        super(packets);
        // The list must be non-empty and hold only OutputDataPackets; the schema of the first
        // packet is taken to describe all of them.
        OutputDataPacket packet0 = (OutputDataPacket) packets.get(0);
        assert packet0.getOutput() != null;

        int nVectors = packet0.getOutput().getSchema().size();
        int size = 0;
        long totalSerializedBytes = 0;
        // The flag marks the first packet of each column, which getVectorSize and
        // writeVector treat apart from later packets.
        boolean isFirstPacketVector = true;
        for (DataPacket packet: packets) {
            // Example: two packets of 10 and 5 rows over 3 vectors give size 15, and
            // serializedBytes is the summed vector sizes plus 3 × 13 header bytes.
            size += packet.getSize();
            for (int i = 0; i < nVectors; i++) {
                totalSerializedBytes += ((OutputDataPacket) packet).getOutput().getVectorSize(i, isFirstPacketVector);
            }
            isFirstPacketVector = false;
        }
        this.size = size;
        this.serializedBytes = totalSerializedBytes + PacketVectorReader.HEADER_SIZE * nVectors;
    }

    public ColumnBucket(DataPacket packets) {
        this(Collections.singletonList(packets));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        writeColumns(out);
    }

    @Override
    public DataBucket serialize(BufferAllocator bufferAllocator) throws IOException {
        ArrowBuf arrowBuf = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> ArrowBuffers.allocateZeroed(bufferAllocator, serializedBytes));
        try {
            writeColumns(new ArrowBufOutputStream(arrowBuf));
        } catch (Throwable t) {
            arrowBuf.close();
            throw t;
        }
        // The serialized packet takes the first packet's path and the summed row count.
        List<String> path = getPackets().get(0).getPath();
        return new SerializedBucket(new ArrowDataPacket(path, size, arrowBuf));
    }

    private void writeColumns(StreamOutput out) throws IOException {
        assert !getPackets().isEmpty();
        OutputDataPacket packet0 = (OutputDataPacket) getPackets().get(0);
        assert packet0.getOutput() != null;
        int nVectors = packet0.getOutput().getSchema().size();
        // the packet header is written only to a stream, an arrow buffer holds the columns alone
        if (!(out instanceof ArrowBufOutputStream)) {
            // This header is what DataPacket's stream constructor and then ArrowDataPacket read:
            // an int version, the path, the row count and the byte count.
            out.writeInt(1); // version
            out.writeStringCollection(packet0.getPath());
            out.writeVInt(this.size);
            out.writeVLong(this.serializedBytes);
        }
        for (int i = 0; i < nVectors; i++) {
            Field field = packet0.getOutput().getSchema().get(i);
            // The column size is the sum of this vector's sizes over all packets, with the first
            // packet flagged as in the constructor.
            long columnSizeInBytes = 0;
            boolean isFirstPacketVector = true;
            for (DataPacket packet: getPackets()) {
                columnSizeInBytes += ((OutputDataPacket) packet).getOutput().getVectorSize(i, isFirstPacketVector);
                isFirstPacketVector = false;
            }
            // Each column starts with the type id, the vector type ordinal and the column size,
            // which PacketVectorReader reads back before it slices out the column.
            byte typeId = VectorExtensionType.idOf(field.getType());
            out.writeByte(typeId);
            ByteUtils.writeVInt(VectorType.fromArrowType(field.getType()).ordinal(), out);
            ByteUtils.writeVLong(columnSizeInBytes, out);
            // For each fieldi below SchemaFields.typeCode(field), the parts of every packet are
            // written one after another, so fieldi from all packets comes before fieldi + 1.
            for (int fieldi = 0; fieldi < SchemaFields.typeCode(field); fieldi++) {
                isFirstPacketVector = true;
                for (DataPacket packet: getPackets()) {
                    ((OutputDataPacket)packet).getOutput().writeVector(i, fieldi, isFirstPacketVector, out);
                    isFirstPacketVector = false;
                }
            }
        }
    }
}
