package io.siren.federate.core.io.memory;

/**
 * Thrown on an attempt to create or get a buffer manager or allocator through a closed buffer
 * manager.
 */
public class BufferAllocatorAlreadyClosedException extends BufferAllocatorException {

    public BufferAllocatorAlreadyClosedException(String msg, Object... args) {
        super(msg, args);
    }
}
