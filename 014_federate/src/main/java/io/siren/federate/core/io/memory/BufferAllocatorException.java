package io.siren.federate.core.io.memory;

import org.elasticsearch.ElasticsearchException;

/**
 * Thrown when a buffer allocator or buffer manager cannot be created, found or configured. The
 * message may hold {} placeholders filled with the arguments.
 */
public class BufferAllocatorException extends ElasticsearchException {

    public BufferAllocatorException(String msg, Object... args) {
        super(msg, args);
    }

    public BufferAllocatorException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }
}
