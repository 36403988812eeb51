/*
 * Fluent builder for the create-lock request, bound to the create action singleton; each method
 * sets one field on the wrapped request and returns the builder for chaining.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class CreateSearchLockRequestBuilder extends BroadcastOperationRequestBuilder<CreateSearchLockRequest, CreateSearchLockResponse, CreateSearchLockRequestBuilder> {

    public CreateSearchLockRequestBuilder(ElasticsearchClient client){
        // Starts with an empty index array; keepAlive must be set before execution, since
        // validation rejects a null keep-alive.
        super(client, CreateSearchLockAction.INSTANCE, new CreateSearchLockRequest());
    }

    public CreateSearchLockRequestBuilder preference(String preference) {
        request.setPreference(preference);
        return this;
    }

    public CreateSearchLockRequestBuilder keepAlive(TimeValue keepAlive) {
        request.setKeepAlive(keepAlive);
        return this;
    }

    public CreateSearchLockRequestBuilder parentTask(TaskId taskId) {
        request.setParentTask(taskId);
        return this;
    }

    public CreateSearchLockRequestBuilder buildAliasFilters(boolean buildAliasFilters) {
        request.setBuildAliasFilters(buildAliasFilters);
        return this;
    }
}
