/*
 * Deep-copies a SearchRequest by serializing it into an off-heap buffer and deserializing a new
 * request from those bytes. The registry resolves named writeables during the read. I/O errors
 * become a PlannerException.
 */
package io.siren.federate.core.util;

import io.siren.federate.core.planner.PlannerException;

import java.io.IOException;
import java.lang.reflect.Field;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;

import sun.misc.Unsafe;

public final class SearchRequestCloner3 implements SearchRequestCloner {

    private final NamedWriteableRegistry registry;
    private static final int  BUFFER_SIZE = 2 * 1024;
    private final Unsafe unsafe;

    public SearchRequestCloner3(final NamedWriteableRegistry namedWriteableRegistry) throws NoSuchFieldException, IllegalAccessException {
        this.registry = namedWriteableRegistry;

        // Reads the Unsafe singleton by reflection; either declared exception propagates out of
        // the constructor.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        unsafe = (Unsafe)unsafeField.get(null);
    }

    @Override
    public SearchRequest cloneRequest(final SearchRequest searchRequest) {
        try {
            try(
                final UnsafeStreams.UnsafeOutputStream out = new UnsafeStreams.UnsafeOutputStream(unsafe, BUFFER_SIZE);
            ) {
                searchRequest.writeTo(out);
                // The input reads the output's native memory directly, so the new request must be
                // fully read here, before the outer block closes the output and frees that memory.
                try(final StreamInput in = new NamedWriteableAwareStreamInput(out.toInput(), registry)){
                    return new SearchRequest(in);
                }
            }
        } catch (IOException e) {
            throw new PlannerException("Error while cloning the search request", e);
        }
    }
}
