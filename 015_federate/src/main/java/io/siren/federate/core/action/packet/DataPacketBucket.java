/*
 * Groups packets that are written and released together. Subclasses decide how the group is
 * written and how materialize turns it into a byte-backed bucket.
 */
package io.siren.federate.core.action.packet;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.Writeable;

public abstract class DataPacketBucket implements Releasable2, Writeable {
    private final List<DataPacket> packets;

    public DataPacketBucket(final List<DataPacket> packets) {
        this.packets = packets;
    }

    public DataPacketBucket(final DataPacket packet) {
        // A singleton list cannot change, so a bucket built this way always holds exactly one
        // packet.
        this(Collections.singletonList(packet));
    }

    public List<DataPacket> getPackets() {
        return packets;
    }

    public int getPacketCount() {
        return packets.size();
    }

    public abstract DataPacketBucket materialize(final BufferAllocator allocator) throws IOException;

    @Override
    public void close() {
        // Every packet is closed even after a failure; the first failure is rethrown unchecked,
        // with the others suppressed.
        Throwable throwable = null;
        for (DataPacket packet : packets) {
            try {
                packet.close();
            } catch (Throwable failure) {
                if (throwable == null) {
                    throwable = failure;
                } else {
                    throwable.addSuppressed(failure);
                }
            }
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }
}
