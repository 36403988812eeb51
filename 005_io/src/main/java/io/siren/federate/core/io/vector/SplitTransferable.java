/*
 * Declares a slice transfer that yields a C under the given allocator.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;

public interface SplitTransferable<C> {
    C sliceTransfer(BufferAllocator allocator);
}
