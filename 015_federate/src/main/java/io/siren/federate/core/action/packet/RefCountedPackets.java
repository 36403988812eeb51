/*
 * Ties the lifetime of a BucketedDataPacket to a reference count: when the count reaches zero the
 * packets are closed and an optional callback runs.
 */
package io.siren.federate.core.action.packet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.AbstractRefCounted;

public class RefCountedPackets extends AbstractRefCounted {
    private static final Logger logger = LogManager.getLogger(RefCountedPackets.class);

    private final BucketedDataPacket packets;
    private final Runnable onRelease;

    public RefCountedPackets(BucketedDataPacket packets) {
        this(packets, null);
    }

    public RefCountedPackets(BucketedDataPacket packets, Runnable onRelease) {
        this.onRelease = onRelease;
        this.packets = packets;
    }

    public BucketedDataPacket getPackets() {
        // Reading the packets is only valid while a reference is held; this is checked by
        // assertion only.
        assert hasReferences();
        return packets;
    }

    @Override
    protected void closeInternal() {
        // A failure while closing is logged rather than thrown, and the finally block makes sure
        // onRelease still runs.
        try {
            packets.close();
        } catch (Throwable t) {
            logger.warn("Failed releasing data packets", t);
        } finally {
            if (onRelease != null) onRelease.run();
        }
    }
}
