/*
 * Builds a ReadPitCacheRequest from the given locks and binds it to ReadPitCacheAction on the
 * client.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLocks;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class ReadPitCacheRequestBuilder extends
        ActionRequestBuilder<ReadPitCacheRequest, ReadPitCacheResponse> {

    public ReadPitCacheRequestBuilder(ElasticsearchClient client, SearchLocks contextIds) {
        super(client, ReadPitCacheAction.INSTANCE, new ReadPitCacheRequest(contextIds));
    }

    /**
     * Sets the request timeout and returns the builder so calls can be chained.
     */
    public ReadPitCacheRequestBuilder setTimeout(TimeValue timeout) {
        request().timeout(timeout);
        return this;
    }

}
