package io.siren.federate.core.search.request;

import org.elasticsearch.search.internal.ShardSearchRequest;

public interface ContextIdSource extends ShardSearchRequest {

    /**
     * The context id this shard search request carries.
     */
    Long getContextId();
}
