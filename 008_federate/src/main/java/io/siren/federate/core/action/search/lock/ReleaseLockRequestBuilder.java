/*
 * Fluent builder for a release request over the given locks, sent through
 * ReleaseLockAction.INSTANCE; setTimeout sets the nodes-request timeout inherited from
 * BaseNodesRequest.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class ReleaseLockRequestBuilder extends ActionRequestBuilder<ReleaseLockRequest, ReleaseLockResponse> {

    public ReleaseLockRequestBuilder(ElasticsearchClient client, SearchLocks contextIds) {
        super(client, ReleaseLockAction.INSTANCE, new ReleaseLockRequest(contextIds));
    }

    public ReleaseLockRequestBuilder setTimeout(TimeValue timeout) {
        request().timeout(timeout);
        return this;
    }
}
