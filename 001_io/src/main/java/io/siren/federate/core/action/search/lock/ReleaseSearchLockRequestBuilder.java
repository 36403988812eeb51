/*
 * Builds a request that releases the given search locks, and lets the caller set its timeout
 * before execution.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class ReleaseSearchLockRequestBuilder extends ActionRequestBuilder<ReleaseSearchLockRequest, ReleaseSearchLockResponse> {
    public ReleaseSearchLockRequestBuilder(ElasticsearchClient client, SearchLockAction action,
            SearchLocks contextIds) {
        super(client, action, new ReleaseSearchLockRequest(contextIds));
    }

    /**
     * Sets the timeout on the underlying request and returns this builder so calls can be chained.
     */
    public ReleaseSearchLockRequestBuilder timeout2(TimeValue timeout) {
        request.timeout(timeout);
        return this;
    }
}
