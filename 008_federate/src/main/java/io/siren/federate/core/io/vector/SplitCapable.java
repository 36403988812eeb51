package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;

/**
 * Splittable value vector.
 * <p>
 * Similar to {@link org.apache.arrow.vector.util.TransferPair#splitAndTransfer(int, int)} it allows one
 * to copy the values of an original vector into a new vector without changing the original value.
 */
public interface SplitCapable<C> {

    /**
     * Create a new vector holding a copy of the values.
     *
     * @param allocator the allocator of the new vector.
     * @return The newly allocated vector.
     */
    C splitNew(BufferAllocator allocator);
}
