/*
 * Client-side builder for a ReadPitCacheRequest over the given search locks, run through the
 * passed PitCacheReleaseActionType.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLocks;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class ReadPitCacheRequestBuilder
        extends ActionRequestBuilder<ReadPitCacheRequest, ReadPitCacheResponse> {

    public ReadPitCacheRequestBuilder(ElasticsearchClient client,
                                      PitCacheReleaseActionType action,
                                      SearchLocks contextIds) {
        super(client, action, new ReadPitCacheRequest(contextIds));

    }

    /**
     * Writes the timeout onto the wrapped request and returns this builder, so it can be chained
     * before execution.
     */
    public ReadPitCacheRequestBuilder setTimeout(TimeValue timeout) {
        request().timeout(timeout);

        return this;
    }
}
