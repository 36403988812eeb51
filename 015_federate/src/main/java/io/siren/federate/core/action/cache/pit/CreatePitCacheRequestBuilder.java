/*
 * Builds a CreatePitCacheRequest from context ids, a pit id and a pit context, and binds it to the
 * given client and action, so executing it sends the create request and yields a
 * CreatePitCacheResponse.
 */
package io.siren.federate.core.action.cache.pit;

import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class CreatePitCacheRequestBuilder extends ActionRequestBuilder<CreatePitCacheRequest, CreatePitCacheResponse> {
    public CreatePitCacheRequestBuilder(ElasticsearchClient client, CreatePitCacheAction action,
                                          ContextIds contextIds, String pitId, PitExecutionContext.PitContext pitContext) {
        super(client, action, new CreatePitCacheRequest(contextIds, pitId, pitContext));
    }
}
