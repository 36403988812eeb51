/*
 * Writes values as 4-byte ints into buffers of at most 4 MiB, with the first buffer at most 1 MiB.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ManagedBufferManager;
import java.io.IOException;

public class IntWriter extends BufferedVectorWriter {
    private final static int MAX_CAPACITY = 1024 * 1024 * 4;

    public IntWriter(PayloadKind.GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
        super(growingStrategy, bufferManager, Math.min(initialCapacity, 1024 * 1024));
    }

    @Override
    protected int getMaxCapacity() {
        return MAX_CAPACITY;
    }

    @Override
    public void writeValue(long value) throws IOException {
        ensureCapacity(Integer.BYTES);
        // The cast keeps the low 32 bits, so 2^32 + 5 is written as 5.
        currentBuffer.writeInt((int) value);
    }

}
