/*
 * Client-side builder that wraps a CreatePitCacheRequest made from the search locks, PIT id and
 * PIT context, and runs it through the given PitCacheAction. setTimeout writes onto the wrapped
 * request and returns the builder, so calls can be chained before execution, and the typed
 * response is a PitCacheResponse.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class CreatePitCacheRequestBuilder extends ActionRequestBuilder<CreatePitCacheRequest, PitCacheResponse> {


    public CreatePitCacheRequestBuilder(ElasticsearchClient client,
                                        PitCacheAction action,
                                        SearchLocks contextIds,
                                        String pitId, PitExecutionContext.PitContext pitContext) {
        super(client, action, new CreatePitCacheRequest(contextIds, pitId, pitContext));

    }

    public CreatePitCacheRequestBuilder setTimeout(TimeValue timeout) {
        request().timeout(timeout);

        return this;
    }
}
