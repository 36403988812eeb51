/*
 * Releases search contexts by sending the full target-to-id map to each node named in the request.
 * Each node frees only the contexts whose target names it and reports how many it tried, freed and
 * failed to free. newResponse logs the map and combines the node reports, passing node-level
 * failures through unchanged.
 */
package io.siren.federate.core.searchlock;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.c;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportReleaseSearchLockAction extends TransportNodesAction<ReleaseSearchLockRequest, ReleaseSearchLockResponse,
		ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest, ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> {

	protected final c searchJoinService;

	@Inject
	public TransportReleaseSearchLockAction(ThreadPool threadPool,
			ClusterService clusterService,
			TransportService transportService,
			c searchJoinService, 
			ActionFilters actionFilters) {
		super(ReleaseSearchLockAction.NAME, threadPool, clusterService, transportService, actionFilters,
				ReleaseSearchLockRequest::new,
				ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest::new,
				ThreadPool.Names.MANAGEMENT,
				ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse.class);
		this.searchJoinService = searchJoinService;
	}

	@Override
	protected ReleaseSearchLockResponse newResponse(ReleaseSearchLockRequest request,
			List<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> releaseSearchLockNodeResponses,
			List<FailedNodeException> failures) {
		logger.debug("Released search lock: {}", request.getContextIds());
		return new ReleaseSearchLockResponse(clusterService.getClusterName(), releaseSearchLockNodeResponses, failures);
	}

	@Override
	protected ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest newNodeRequest(ReleaseSearchLockRequest request) {
		return new ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest(request.getContextIds());
	}

	@Override
	protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse newNodeResponse() {
		return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse();
	}

	@Override
	protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse nodeOperation(ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest request) {
		// Entries for other nodes are dropped because every node receives the whole map. Example:
		// with three entries of which two name this node, totalShards is 2.
		Map<SearchShardTarget, Long> contextIds = request.getContextIds().entrySet().stream()
				.filter(entry -> entry.getKey().getNodeId().equals(clusterService.localNode().getId()))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		int totalShards = contextIds.size();
		int successfulShards = 0;
		int failedShards = 0;
		for(SearchShardTarget shardTarget : contextIds.keySet()) {
			// A false result from freeContext counts as a failed shard instead of stopping the
			// loop, so the remaining contexts are still attempted.
			boolean isReleased = searchJoinService.freeContext(request.getContextIds().get(shardTarget));
			if (isReleased) {
				successfulShards++;
			} else {
				failedShards++;
			}
		}
		return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards);
	}
}
