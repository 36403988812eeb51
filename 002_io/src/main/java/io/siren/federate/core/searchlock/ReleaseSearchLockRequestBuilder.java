/*
 * Builds a ReleaseSearchLockRequest for ReleaseSearchLockAction. The request starts without
 * context ids, and contextIds(...) both stores the map and sets the target nodes; validation
 * rejects a request whose map was never set.
 */
package io.siren.federate.core.searchlock;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.SearchShardTarget;

public class ReleaseSearchLockRequestBuilder extends ActionRequestBuilder<ReleaseSearchLockRequest, ReleaseSearchLockResponse> {

	public ReleaseSearchLockRequestBuilder(ElasticsearchClient client, ReleaseSearchLockAction action) {
		super(client, action, new ReleaseSearchLockRequest());
	}

	/**
	 * The search context ids to release, per shard target.
	 */
	public ReleaseSearchLockRequestBuilder contextIds(Map<SearchShardTarget, Long> contextIds) {
		request.setContextIds(contextIds);
		return this;
	}
}
