/*
 * Writes values as 8-byte longs into buffers of at most 8 MiB, with the first buffer capped at 2
 * MiB.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ManagedBufferManager;
import java.io.IOException;

public class LongWriter extends BufferedVectorWriter {
    private final static int MAX_CAPACITY = 1024 * 1024 * 8;

    public LongWriter(PayloadKind.GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
        // A requested initial capacity of 0 allocates nothing up front.
        super(growingStrategy, bufferManager, Math.min(initialCapacity, 1024 * 1024 * 2));
    }

    @Override
    protected int getMaxCapacity() {
        return MAX_CAPACITY;
    }

    @Override
    public void writeValue(long value) throws IOException {
        ensureCapacity(Long.BYTES);
        currentBuffer.writeLong(value);
    }

}
