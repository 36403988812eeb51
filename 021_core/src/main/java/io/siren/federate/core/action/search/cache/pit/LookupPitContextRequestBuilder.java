/*
 * Builds a LookupPitContextRequest for LookupPitContextAction from a client and a search lock,
 * with fluent setters for the timeout and the parent task.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLock;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class LookupPitContextRequestBuilder
        extends ActionRequestBuilder<LookupPitContextRequest, LookupPitContextResponse> {

    public LookupPitContextRequestBuilder(final ElasticsearchClient client, final SearchLock contextIds) {
        super(client, LookupPitContextAction.INSTANCE, new LookupPitContextRequest(contextIds));
    }

    public LookupPitContextRequestBuilder setTimeout(final TimeValue timeout) {
        // Sets the timeout on the wrapped request and returns this builder for chaining.
        request().timeout(timeout);
        return this;
    }

    public LookupPitContextRequestBuilder parentTask(final TaskId parentTaskId) {
        // Registers the request as a child of the given task so it is tracked under that parent.
        request().setParentTask(parentTaskId);
        return this;
    }

}
