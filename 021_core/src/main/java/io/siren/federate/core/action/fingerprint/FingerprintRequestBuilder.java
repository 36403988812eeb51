/*
 * Fluent builder for a FingerprintRequest bound to FingerprintAction: each with-method sets one
 * field on the wrapped request and returns the builder for chaining.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.action.search.lock.SearchLock;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.TaskId;

public class FingerprintRequestBuilder
		extends BroadcastOperationRequestBuilder<FingerprintRequest, FingerprintResponse, FingerprintRequestBuilder> {
	public FingerprintRequestBuilder(ElasticsearchClient client) {
		super(client, FingerprintAction.INSTANCE, new FingerprintRequest());
	}

	public FingerprintRequestBuilder withQuery(QueryBuilder query) {
		request.setQuery(query);
		return this;
	}

	/**
	 * Passing null leaves each shard to open and free its own reader context.
	 */
	public FingerprintRequestBuilder withContextIds(SearchLock contextIds) {
		request.setContextIds(contextIds);
		return this;
	}

	/**
	 * Links the broadcast and its shard tasks to a parent task.
	 */
	public FingerprintRequestBuilder withParentTask(TaskId parentTaskId) {
		request.setParentTask(parentTaskId);
		return this;
	}
}
