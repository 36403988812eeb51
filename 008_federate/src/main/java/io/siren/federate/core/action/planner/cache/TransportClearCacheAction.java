/*
 * Fans a cache-clear request out to the targeted nodes. On each node it empties the optimizer
 * search-response cache and the field-capabilities cache, then replies with the node's identity
 * and the time of clearing. The node framework builds a per-node request, runs nodeOperation on
 * the management pool and reads each node's reply back from the stream. It then gathers the
 * replies and failures into one ClearCacheResponse.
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

import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.cache.SearchResponseCache;

public class TransportClearCacheAction extends TransportNodesAction<ClearCacheNodesRequest, ClearCacheResponse, ClearCacheNodeRequest, ClearCacheNodeResponse> {

    private final OptimizerCacheService optimizerStatsCache;
    private final FieldMetadataCacheService fieldCapabilitiesCache;

    @Inject
    public TransportClearCacheAction(ThreadPool threadPool,
                                     ClusterService clusterService,
                                     TransportService transportService,
                                     ActionFilters actionFilters,
                                     OptimizerCacheService optimizerStatsCacheService,
                                     FieldMetadataCacheService fieldCapabilitiesCacheService) {
        // Per-node work runs on the management executor rather than on the transport thread.
        super(
            ClearCacheAction.CLEAR_ACTION_NAME, clusterService, transportService, actionFilters, ClearCacheNodeRequest::new, threadPool.executor(
            ThreadPool.Names.MANAGEMENT));
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected ClearCacheResponse newResponse(ClearCacheNodesRequest request, List<ClearCacheNodeResponse> nodeResponses, List<FailedNodeException> failures) {
        // Failed nodes are passed along with the successes, so one node failing still yields a
        // response that covers the rest.
        return new ClearCacheResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected ClearCacheNodeRequest newNodeRequest(ClearCacheNodesRequest request) {
        // The node request carries no fields, so each target node clears everything it holds,
        // whatever the nodes request asked.
        return new ClearCacheNodeRequest();
    }

    @Override
    protected ClearCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        // The reply restores its node identity from the stream itself, so discoveryNode is not
        // needed here.
        return new ClearCacheNodeResponse(in);
    }

    @Override
    protected ClearCacheNodeResponse nodeOperation(ClearCacheNodeRequest request, Task task) {
        return clearNodeCaches(request, task);
    }

    protected ClearCacheNodeResponse clearNodeCaches(ClearCacheNodeRequest request, Task task) {
        // Each cache is optional; an absent one is skipped, so the node still reports success.
        optimizerStatsCache.getCache().ifPresent(SearchResponseCache::invalidateAll);
        fieldCapabilitiesCache.getCache().ifPresent(FieldCapabilitiesCache::invalidateAll);

        // The timestamp is taken after both invalidations return.
        return new ClearCacheNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
