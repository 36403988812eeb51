/*
 * Serializable unit of transfer data that can be copied into another buffer manager and released.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.memory.ManagedBufferManager;

import org.elasticsearch.common.io.stream.Writeable;

public interface Packet extends Writeable {
    Packet copy(ManagedBufferManager bufferManager);
    void release();
}
