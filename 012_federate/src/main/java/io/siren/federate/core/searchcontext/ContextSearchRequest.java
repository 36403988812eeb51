package io.siren.federate.core.searchcontext;


/**
 * A shard search request that holds a context ID. Shard search requests come either as a
 * {@link ContextSearchLocalRequest} or as a {@link ContextSearchTransportRequest}; both implement
 * this interface so that the context ID can be read from either of them. Shard search requests are
 * one class in Elasticsearch 8, so this interface no longer extends it.
 */
public interface ContextSearchRequest {

    /**
     * Returns the context ID.
     * @return The context ID.
     */
    long getContextId();

}
