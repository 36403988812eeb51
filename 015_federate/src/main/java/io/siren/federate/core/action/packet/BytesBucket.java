/*
 * Bucket holding one already-serialized packet. writeTo emits the header that DataPacket and
 * BytesDataPacket read back (version, path, value count, byte count) followed by the buffer bytes.
 * materialize has nothing to convert, so it returns this bucket.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.util.ArrowBuffers;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class BytesBucket extends DataPacketBucket {

    public BytesBucket(final List<DataPacket> packets) {
        super(packets);
    }

    public BytesBucket(final DataPacket packet) {
        super(packet);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        assert getPacketCount() == 1;
        final BytesDataPacket packet = (BytesDataPacket) getPackets().get(0);
        assert packet.getArrowBuf() != null;
        out.writeInt(1); // BytesDataPacket.FORMAT_VERSION
        out.writeStringCollection(packet.getPath());
        out.writeVInt(packet.getSize());
        // The writer index, not the capacity, is the byte count, so only bytes written into the
        // buffer are sent.
        out.writeVLong(packet.getArrowBuf().writerIndex());
        ArrowBuffers.writeBuffer(packet.getArrowBuf(), out);
    }

    @Override
    public BytesBucket materialize(final BufferAllocator bufferAllocator) throws IOException {
        return this;
    }

}
