/*
 * Serializes a group of sender-side packets that share fields into one column block. The
 * constructor precomputes the total value count and the block size. writeTo streams a header plus
 * the columns, while materialize writes only the columns into a buffer of that size and wraps it
 * in a BytesBucket. Columns go field by field, each with its own header, and each of a field's
 * buffers is written from every packet in turn.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.codec.ByteCodec;
import io.siren.federate.core.io.collection.layout.FieldLayout;
import io.siren.federate.core.io.vector.ArrowBufStreamOutput;
import io.siren.federate.core.io.vector.VectorFactory;
import io.siren.federate.core.io.vector.VectorType;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.common.io.stream.StreamOutput;

public class VectorDataBucket extends DataPacketBucket {
    private final int size;
    /**
     * Column bytes only, without the stream header, which lets materialize size its buffer with
     * it.
     */
    private final long serializedBytes;

    public VectorDataBucket(final List<DataPacket> packets) {
        super(packets);
        // Every packet must be an OutputDataPacket, the list must not be empty, and the field
        // count comes from the first packet.
        final OutputDataPacket packet0 = (OutputDataPacket) packets.get(0);
        assert packet0.getOutput() != null;
        final int nVectors = packet0.getOutput().getConfig().getFieldCount();

        int size = 0;
        long totalSerializedBytes = 0;
        boolean isFirstPacketVector = true;
        for (final DataPacket packet : packets) {
            // For example, packets with 10 and 5 values give a size of 15.
            size += packet.getSize();
            for (int i = 0; i < nVectors; i++) {
                // The first packet gets true and every later packet gets false, the same flag
                // sequence writeColumns uses, so both sums agree.
                totalSerializedBytes += ((OutputDataPacket) packet).getOutput().getVectorSizeInBytes(i, isFirstPacketVector);
            }
            isFirstPacketVector = false;
        }
        this.size = size;
        // Adds the widths of a byte, an int and a long per field, matching the three header values
        // writeColumns writes for each field; with 2 fields this adds 26 bytes.
        serializedBytes = totalSerializedBytes + (Byte.BYTES + Integer.BYTES + Long.BYTES) * nVectors; // typeId, vector type, column size
    }

    public VectorDataBucket(final DataPacket packet) {
        this(Collections.singletonList(packet));
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        writeColumns(out);
    }

    @Override
    public DataPacketBucket materialize(final BufferAllocator bufferAllocator) throws IOException {
        final ArrowBuf arrowBuf = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> ArrowBuffers.allocateZeroed(bufferAllocator, serializedBytes));

        try {
            writeColumns(new ArrowBufStreamOutput(arrowBuf));
        } catch (Throwable t) {
            arrowBuf.close();
            throw t;
        }

        final List<String> path = getPackets().get(0).getPath(); // by construction, the list cannot be empty
        return new BytesBucket(new BytesDataPacket(path, size, arrowBuf));
    }

    private void writeColumns(final StreamOutput out) throws IOException {
        assert !getPackets().isEmpty();
        final OutputDataPacket packet0 = (OutputDataPacket) getPackets().get(0);
        assert packet0.getOutput() != null;
        final int nVectors = packet0.getOutput().getConfig().getFieldCount();

        // materialize passes an ArrowBufStreamOutput; the bytes it fills get their header later,
        // when BytesBucket.writeTo sends the resulting BytesDataPacket.
        if (!(out instanceof ArrowBufStreamOutput)) { // the packet header is not written into a buffer-backed output
            out.writeInt(BytesDataPacket.FORMAT_VERSION);
            out.writeStringCollection(packet0.getPath());
            out.writeVInt(size);
            out.writeVLong(serializedBytes);
        }

        for (int i = 0; i < nVectors; i++) {
            final Field field = packet0.getOutput().getConfig().getField(i);
            long columnSizeInBytes = 0;
            boolean isFirstPacketVector = true;
            for (final DataPacket packet : getPackets()) {
                columnSizeInBytes += ((OutputDataPacket) packet).getOutput().getVectorSizeInBytes(i, isFirstPacketVector);
                isFirstPacketVector = false;
            }

            byte typeId = VectorFactory.getTypeId(field.getType());
            out.writeByte(typeId);
            ByteCodec.writeInt(VectorType.fromArrowType(field.getType()).ordinal(), out);
            ByteCodec.writeLong(columnSizeInBytes, out); // bufferSize

            // For each buffer index, that buffer is written from every packet back to back, so the
            // reader sees each buffer concatenated across packets.
            for (int fieldi = 0; fieldi < FieldLayout.getFieldCount(field); fieldi++) {
                isFirstPacketVector = true;
                for (final DataPacket packet : getPackets()) {
                    ((OutputDataPacket) packet).getOutput().writeBuffer(i, fieldi, isFirstPacketVector, out);
                    isFirstPacketVector = false;
                }
            }
        }
    }
}
