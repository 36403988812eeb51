/*
 * Fluent builder that fills a prefilter request, created with no indices, and sends it through the
 * prefilter action with the given client. Each setter writes straight into the wrapped request and
 * returns the builder for chaining.
 */
package io.siren.federate.core.action.prefilter;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.tasks.TaskId;

public class CanMatchRequestBuilder extends BroadcastOperationRequestBuilder<PrefilterRequest, PrefilterResponse, CanMatchRequestBuilder> {

    public CanMatchRequestBuilder(ElasticsearchClient client) {
        super(client, PrefilterAction.INSTANCE, new PrefilterRequest());
    }

    public CanMatchRequestBuilder setSearchRequest(SearchRequest searchRequest) {
        request.setSearchRequest(searchRequest);
        return this;
    }

    /**
     * A negative value, which is the request's default, makes each shard fall back to its own
     * clock.
     */
    public CanMatchRequestBuilder setStartTimeMillis(long startTimeMillis) {
        request.setStartTimeMillis(startTimeMillis);
        return this;
    }

    public CanMatchRequestBuilder setParentTask(TaskId parentTaskId) {
        request.setParentTask(parentTaskId);
        return this;
    }
}
