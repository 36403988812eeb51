/*
 * Ordered list of DataPackets, written as a VInt count followed by each packet. Reading builds the
 * packets in order and, if any of them fails, releases those already read before rethrowing. copy
 * copies each packet into another buffer manager, and release frees them all and empties the list.
 */
package io.siren.federate.core.data.transfer;

import com.google.common.base.Throwables;

import io.siren.federate.core.memory.JobBufferManager;
import io.siren.federate.core.memory.ManagedBufferManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class MultiPacket implements Packet {
    private final List<DataPacket> packets = new ArrayList<>();

    public MultiPacket() {
    }

    public MultiPacket(JobBufferManager bufferManager, StreamInput in) throws IOException {
        int nPackets = in.readVInt();
        try {
            for (int i=0; i<nPackets; i++) {
                DataPacket packet = new DataPacket(bufferManager, in);
                packets.add(packet);
            }
        } catch (IOException | RuntimeException | Error e) {
            try {
                release();
            } catch (Throwable t) {
                e.addSuppressed(t);
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        return packets.toString();
    }

    public void addPacket(DataPacket packet) {
        packets.add(packet);
    }

    /**
     * Read-only view; additions go through addPacket.
     */
    public List<DataPacket> getPackets() {
        return Collections.unmodifiableList(packets);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(packets.size());
        for (DataPacket packet : packets) {
            packet.writeTo(out);
        }
    }

    @Override
    public MultiPacket copy(ManagedBufferManager bufferManager) {
        MultiPacket newMultiPacket = new MultiPacket();
        for (DataPacket packet : packets) {
            newMultiPacket.addPacket(packet.copy(bufferManager));
        }
        return newMultiPacket;
    }

    @Override
    public void release() {
        // Keeps going after a failure so every packet gets a release attempt; the first throwable
        // is rethrown with later ones suppressed.
        Throwable throwable = null;
        for (DataPacket packet : packets) {
            try {
                packet.release();
            } catch (Throwable e) {
                if (throwable == null) {
                    throwable = e;
                } else {
                    throwable.addSuppressed(e);
                }
            }
        }
        // Cleared even when a release failed, so a second call finds an empty list and does
        // nothing.
        packets.clear();
        if (throwable != null) {
            // Guava rethrows unchecked throwables as they are and wraps checked ones in
            // RuntimeException.
            throw Throwables.propagate(throwable);
        }
    }
}
