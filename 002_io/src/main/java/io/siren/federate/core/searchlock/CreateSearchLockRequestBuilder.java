/*
 * Builds a CreateSearchLockRequest for CreateSearchLockAction through a client, starting from an
 * empty request with no indices; preference(...) stores the copy-selection preference on that
 * request and returns the builder for chaining.
 */
package io.siren.federate.core.searchlock;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class CreateSearchLockRequestBuilder
		extends BroadcastOperationRequestBuilder<CreateSearchLockRequest, CreateSearchLockResponse, CreateSearchLockRequestBuilder> {

	public CreateSearchLockRequestBuilder(ElasticsearchClient client, CreateSearchLockAction action) {
		super(client, action, new CreateSearchLockRequest());
	}

	/**
	 * The preference used to pick the shard copies to lock.
	 */
	public CreateSearchLockRequestBuilder preference(String preference) {
		request.setPreference(preference);
		return this;
	}
}
