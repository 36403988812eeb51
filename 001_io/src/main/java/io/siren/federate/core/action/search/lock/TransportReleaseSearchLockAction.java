/*
 * Releases search locks across the cluster. Each node receives the full set of context ids and
 * keeps only its own. For each of those it clears any PIT shard cache attached to the reader
 * context and frees the context through the search service. Per-node counts of total, successful
 * and failed releases come back as node responses, which newResponse combines with node failures
 * and the cluster name.
 */
package io.siren.federate.core.action.search.lock;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.task.cache.PitCacheAccessor;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchContextMissingException;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportReleaseSearchLockAction extends FederateNodesAction<ReleaseSearchLockRequest, ReleaseSearchLockResponse, ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest, ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> {
    private static final Logger LOGGER = LogManager.getLogger(TransportReleaseSearchLockAction.class);

    /**
     * Wrapper over SearchService, used to look up reader contexts by id and to reach the service
     * for freeing them.
     */
    protected final org.elasticsearch.search.SearchServiceInternals searchContexts;

    @Inject
    public TransportReleaseSearchLockAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            SearchService searchService,
            ActionFilters actionFilters) {
        // Registers under this action name, reads node requests with
        // ReleaseSearchLockNodeRequest's stream constructor and runs node operations on the
        // MANAGEMENT thread pool.
        super("indices:data/read/federate/search/lock/release", clusterService, transportService, actionFilters, ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.searchContexts = new org.elasticsearch.search.SearchServiceInternals(searchService);
    }

    @Override
    protected ReleaseSearchLockResponse newResponse(ReleaseSearchLockRequest request, List<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> releaseSearchLockNodeResponses, List<FailedNodeException> failures) {
        LOGGER.debug("Released search lock: {}", request.getContextIds());
        return new ReleaseSearchLockResponse(clusterService.getClusterName(), releaseSearchLockNodeResponses, failures);
    }

    @Override
    protected ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest newNodeRequest(ReleaseSearchLockRequest request) {
        // Every node gets the whole set of context ids; narrowing to the local node happens in
        // nodeOperation.
        return new ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest(request.getContextIds());
    }

    @Override
    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse(in);
    }

    @Override
    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse nodeOperation(ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest request, Task task) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        // Only the contexts held by this node are freed here.
        request.withNodeId(clusterService.localNode().getId());
        for (var entry : request.getContextIds().getReaderContextIds()) {
            ReaderContext readerContext;
            try {
                // Looks up the live reader context for this shard's context id; a missing context
                // throws rather than returning null.
                readerContext = this.searchContexts.getReaderContext(entry.value);
            } catch (SearchContextMissingException e) {
                // A context already gone is counted as failed too.
                totalShards++;
                failedShards++;
                continue;
            }
            // The shard cache is cleared while the reader context is still in hand, before the
            // context is freed; contexts without a cache skip this step.
            var contextShardCache = PitCacheAccessor.getShardCache(readerContext);
            if (contextShardCache != null) {
                contextShardCache.clear();
            }
            // freeReaderContext returns false when nothing was removed, for example if the context
            // vanished between the lookup and this call, and that counts as a failure.
            boolean isReleased = this.searchContexts.getSearchService().freeReaderContext(entry.value);
            totalShards++;
            if (isReleased) {
                successfulShards++;
            } else {
                failedShards++;
            }
        }
        // Every entry adds to total and to exactly one of successful or failed, so total equals
        // their sum; for example, three contexts with one already missing and two freed give 3, 2,
        // 1.
        return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards);
    }
}
