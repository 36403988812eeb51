/*
 * Builds a CachePitContextRequest for CreatePitCacheAction on a given client, with fluent setters
 * for the request timeout and the parent task.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class CachePitRequestBuilder extends ActionRequestBuilder<CachePitContextRequest, CachePitContextResponse> {

	public CachePitRequestBuilder(final ElasticsearchClient client, final SearchLock contextIds,
			final BytesReference pitId, final PitExecutionContext.PitContext pitContext) {
		super(client, CreatePitCacheAction.INSTANCE, new CachePitContextRequest(contextIds, pitId, pitContext));
	}

	public CachePitRequestBuilder setTimeout(final TimeValue timeout) {
		// Sets the timeout on the wrapped request and returns this builder so calls can be
		// chained.
		request().timeout(timeout);
		return this;
	}

	public CachePitRequestBuilder parentTask(final TaskId parentTaskId) {
		// Registers the request as a child of the given task, so it is tracked under that parent.
		request().setParentTask(parentTaskId);
		return this;
	}

}
