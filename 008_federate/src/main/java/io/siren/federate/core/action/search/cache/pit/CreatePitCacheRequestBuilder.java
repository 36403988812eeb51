/*
 * Builds a CreatePitCacheRequest from the search locks, pit id and pit context, and binds it to
 * CreatePitCacheAction on the given client.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class CreatePitCacheRequestBuilder extends
        ActionRequestBuilder<CreatePitCacheRequest, CreatePitCacheResponse> {

    public CreatePitCacheRequestBuilder(ElasticsearchClient client, SearchLocks contextIds,
            String pitId, PitExecutionContext.PitContext pitContext) {
        super(client, CreatePitCacheAction.INSTANCE, new CreatePitCacheRequest(contextIds, pitId,
                pitContext));
    }

    /**
     * Sets the timeout on the wrapped nodes request and returns the builder so calls can be
     * chained.
     */
    public CreatePitCacheRequestBuilder setTimeout(TimeValue timeout) {
        request().timeout(timeout);
        return this;
    }

}
