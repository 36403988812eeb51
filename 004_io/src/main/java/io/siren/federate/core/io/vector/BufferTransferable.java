package io.siren.federate.core.io.vector;

import io.siren.federate.core.io.memory.BufferManager;

/**
 * An entity which internal buffers can be transferred to a buffer manager
 */
public interface BufferTransferable<C> {

    /**
     * Returns a C whose buffers have been moved to bufferManager.
     */
    C transferWith(BufferManager bufferManager);
}
