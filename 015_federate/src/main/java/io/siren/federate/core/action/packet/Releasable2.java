package io.siren.federate.core.action.packet;

public interface Releasable2 {

    /**
     * Format version of a serialized data packet
     */
    int FORMAT_VERSION = 1;

    void close();
}
