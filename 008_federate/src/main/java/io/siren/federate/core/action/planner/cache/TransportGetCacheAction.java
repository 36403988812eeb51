/*
 * Gathers planner cache statistics from the targeted nodes. Each node reports the stats object and
 * entry count of its optimizer search-response cache and of its field-capabilities cache. The node
 * framework runs collectNodeStats on each node's management pool and rebuilds each reply from the
 * stream. It then merges the replies and node failures into one GetCacheResponse.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.core.planner.cache.FieldCapsCacheStats;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;

public class TransportGetCacheAction extends TransportNodesAction<GetCacheRequest, GetCacheResponse, GetCacheNodeRequest, GetCacheNodeResponse> {

    private final OptimizerCacheService optimizerStatsCache;
    private final FieldMetadataCacheService fieldCapabilitiesCache;

    @Inject
    public TransportGetCacheAction(ThreadPool threadPool,
                                   ClusterService clusterService,
                                   TransportService transportService,
                                   ActionFilters actionFilters,
                                   OptimizerCacheService optimizerStatsCacheService,
                                   FieldMetadataCacheService fieldCapabilitiesCacheService) {
        // Node-level collection runs on the management executor.
        super(
            GetCacheAction.GET_ACTION_NAME,
            clusterService,
            transportService,
            actionFilters,
            GetCacheNodeRequest::new,
            threadPool.executor(ThreadPool.Names.MANAGEMENT)
        );
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected GetCacheResponse newResponse(GetCacheRequest request, List<GetCacheNodeResponse> nodeResponses, List<FailedNodeException> failures) {
        // Failures are kept beside the successful replies, so the response still lists what the
        // reachable nodes reported.
        return new GetCacheResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected GetCacheNodeRequest newNodeRequest(GetCacheRequest request) {
        // The node request is empty, so every node reports both caches whatever the nodes request
        // contained.
        return new GetCacheNodeRequest();
    }

    @Override
    protected GetCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        // discoveryNode is unused because the reply restores its node identity from the stream.
        return new GetCacheNodeResponse(in);
    }

    @Override
    protected GetCacheNodeResponse nodeOperation(GetCacheNodeRequest request, Task task) {
        return collectNodeStats(request, task);
    }

    protected GetCacheNodeResponse collectNodeStats(GetCacheNodeRequest request, Task esTask) {
        // When no optimizer cache exists, the node reports FieldCapsCacheStats.EMPTY instead of
        // failing, so a node without caching still answers.
        FieldCapsCacheStats optimizerStats = optimizerStatsCache.getCache()
            .map(cache -> new FieldCapsCacheStats(cache.getStats(), cache.size()))
            .orElse(FieldCapsCacheStats.EMPTY);

        // Uses the same fallback for the field-capabilities cache, and both caches are summarized
        // with the same stats type.
        FieldCapsCacheStats fieldCapsStats = fieldCapabilitiesCache.getCache()
            .map(cache -> new FieldCapsCacheStats(cache.getStats(), cache.size()))
            .orElse(FieldCapsCacheStats.EMPTY);

        // Both summaries are reported under this node's identity.
        return new GetCacheNodeResponse(clusterService.localNode(), optimizerStats, fieldCapsStats);
    }
}
