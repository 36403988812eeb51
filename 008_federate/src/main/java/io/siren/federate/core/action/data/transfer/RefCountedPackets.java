/*
 * Shares one BucketedDataPacket among holders by reference count; when the count reaches zero, the
 * packets are released and an optional callback runs.
 */
package io.siren.federate.core.action.data.transfer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.AbstractRefCounted;

public class RefCountedPackets extends AbstractRefCounted {

    private static final Logger LOGGER = LogManager.getLogger(RefCountedPackets.class);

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
        // Reading the packets after the last decRef trips this assertion when assertions are on.
        assert this.hasReferences();
        return packets;
    }

    @Override
    protected void closeInternal() {
        try {
            packets.release2();
        } catch (Throwable t) {
            LOGGER.warn("Failed releasing data packets", t);
        } finally {
            if (onRelease != null) {
                onRelease.run();
            }
        }
    }
}
