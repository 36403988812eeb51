/*
 * Base for a group of packets that is sent as one unit; subclasses decide how the group is written
 * and how it turns into its serialized form.
 */
package io.siren.federate.core.action.data.transfer;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.Writeable;

public abstract class DataBucket implements Releasable2, Writeable {

    private final List<DataPacket> packets;

    public DataBucket(List<DataPacket> packets) {
        this.packets = packets;
    }

    public DataBucket(DataPacket packet) {
        this(Collections.singletonList(packet));
    }

    public List<DataPacket> getPackets() {
        return packets;
    }

    public int size() {
        return packets.size();
    }

    /**
     * Returns a bucket whose packets own serialized data; the result may be this same bucket.
     */
    public abstract DataBucket serialize(BufferAllocator allocator) throws IOException;

    @Override
    public void release2() {
        // release2 is called on every packet even after a failure; the first failure is rethrown,
        // wrapped if it is checked, with later ones suppressed.
        Throwable throwable = null;
        for (DataPacket packet: packets) {
            try {
                packet.release2();
            } catch (Throwable e) {
                if (throwable == null) {
                    throwable = e;
                } else {
                    throwable.addSuppressed(e);
                }
            }
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }


}
