package io.siren.federate.core.searchcontext;

import org.elasticsearch.search.internal.ShardSearchRequest;

/**
 * A shard search request that holds a context ID. Shard search requests come either as a
 * {@link ContextSearchLocalRequest} or as a {@link ContextSearchTransportRequest}; both implement
 * this interface so that the context ID can be read from either of them.
 */
public interface ContextSearchRequest extends ShardSearchRequest {

    /**
     * Returns the context ID.
     * @return The context ID.
     */
    long getContextId();

}
