/*
 * Writes values as 2-byte shorts into buffers of at most 2 MiB, with the first buffer at most 512
 * KiB.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ManagedBufferManager;
import java.io.IOException;

public class ShortWriter extends BufferedVectorWriter {
    private final static int MAX_CAPACITY = 1024 * 1024 * 2;

    public ShortWriter(PayloadKind.GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
        super(growingStrategy, bufferManager, Math.min(initialCapacity, (1024 * 1024) >> 1));
    }

    @Override
    protected int getMaxCapacity() {
        return MAX_CAPACITY;
    }

    @Override
    public void writeValue(long value) throws IOException {
        ensureCapacity(Short.BYTES);
        // The cast keeps the low 16 bits, so 70000 is written as 4464.
        currentBuffer.writeShort((short) value);
    }

}
