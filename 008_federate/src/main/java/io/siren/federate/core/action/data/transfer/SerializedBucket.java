/*
 * Holds a single ArrowDataPacket whose bytes are already serialized.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.util.ArrowBuffers;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class SerializedBucket extends DataBucket {

    public SerializedBucket(List<DataPacket> packets) {
        super(packets);
    }

    public SerializedBucket(DataPacket packet) {
        super(packet);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Writes the same header as ColumnBucket's stream form, then the buffer's bytes up to its
        // writer index, which ArrowDataPacket's stream constructor reads back.
        assert size() == 1;
        ArrowDataPacket packet = (ArrowDataPacket) getPackets().get(0);
        assert packet.getArrowBuf() != null;
        out.writeInt(1); // version
        out.writeStringCollection(packet.getPath());
        out.writeVInt(packet.getSize());
        out.writeVLong(packet.getArrowBuf().writerIndex());
        ArrowBuffers.writeBuffer(packet.getArrowBuf(), out);
    }

    @Override
    public SerializedBucket serialize(BufferAllocator bufferAllocator) throws IOException {
        return this;
    }
}
