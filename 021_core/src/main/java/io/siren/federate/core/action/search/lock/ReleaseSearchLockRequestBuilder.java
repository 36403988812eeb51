/*
 * Fluent builder for the release-lock request, wrapping a request built from the given lock and
 * bound to the release action singleton. The timeout and parent task setters return the builder so
 * calls can be chained.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class ReleaseSearchLockRequestBuilder extends ActionRequestBuilder<ReleaseSearchLockRequest, ReleaseSearchLockResponse> {

    public ReleaseSearchLockRequestBuilder(ElasticsearchClient client, SearchLock contextIds) {
        super(client, ReleaseSearchLockAction.INSTANCE, new ReleaseSearchLockRequest(contextIds));
    }

    public ReleaseSearchLockRequestBuilder timeout(TimeValue timeout) {
        request().timeout(timeout);
        return this;
    }

    public ReleaseSearchLockRequestBuilder parentTask(TaskId taskId) {
        request().setParentTask(taskId);
        return this;
    }
}
