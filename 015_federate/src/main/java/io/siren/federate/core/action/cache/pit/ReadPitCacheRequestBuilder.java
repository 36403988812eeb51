/*
 * Binds a ReadPitCacheRequest built from the given context ids to a client and action, so
 * executing it yields a PitLookupResponse.
 */
package io.siren.federate.core.action.cache.pit;

import io.siren.federate.core.action.search.context.ContextIds;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class ReadPitCacheRequestBuilder extends ActionRequestBuilder<ReadPitCacheRequest, PitLookupResponse> {
    public ReadPitCacheRequestBuilder(ElasticsearchClient client, ReadPitCacheAction action,
                                          ContextIds contextIds) {
        super(client, action, new ReadPitCacheRequest(contextIds));
    }
}
