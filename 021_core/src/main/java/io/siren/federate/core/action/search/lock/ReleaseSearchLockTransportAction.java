/*
 * Frees search locks across the cluster: the coordinating request becomes one node request per
 * node, and each node frees the reader contexts it holds for the locked shards. For each context
 * the node first clears any point-in-time shard cache attached to it, then asks the SearchService
 * to free it. The node counts every shard as freed or failed, and `buildResponse` merges these
 * node answers with the node-level failures. Node work runs on the MANAGEMENT thread pool.
 */
package io.siren.federate.core.action.search.lock;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.index.ShardCache;
import io.siren.federate.core.task.cache.PitCacheAccessor;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchContextMissingException;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public class ReleaseSearchLockTransportAction extends FederateNodesAction<ReleaseSearchLockRequest, ReleaseSearchLockResponse, ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest, ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> {

    private static final Logger logger = LogManager.getLogger(ReleaseSearchLockTransportAction.class);

    /**
     * Resolves a ShardSearchContextId to its live ReaderContext through the injected
     * SearchService, which it wraps once in the constructor.
     */
    protected final ReaderContextLookup searchContextService;

    @Inject
    public ReleaseSearchLockTransportAction(final ThreadPool threadPool, final ClusterService clusterService,
            final TransportService transportService, final SearchService searchService, final ActionFilters actionFilters) {
        // Receiving nodes rebuild node requests through the stream constructor passed here, so
        // what `ReleaseSearchLockNodeRequest` writes must match what it reads.
        super("indices:data/read/federate/search/lock/release", clusterService,
                transportService, actionFilters, ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.searchContextService = new ReaderContextLookup(searchService);
    }

    protected ReleaseSearchLockResponse buildResponse(ReleaseSearchLockRequest request, List<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> responses,
            List<FailedNodeException> failures) {
        // Runs only after every node has answered or failed, and logs the ids from the original
        // request whether or not each shard was freed.
        logger.debug("Released search lock: {}", request.getContextIds());
        // Node failures are kept beside the successful node responses and are not folded into the
        // shard counts.
        return new ReleaseSearchLockResponse(clusterService.getClusterName(), responses, failures);
    }

    protected ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest buildNodeRequest(final ReleaseSearchLockRequest request) {
        // Each node receives the full set of context ids, not a per-node subset.
        return new ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest(request.getContextIds());
    }

    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse readNodeResponse(final StreamInput in, final DiscoveryNode discoveryNode) throws IOException {
        // The node identity is read from the stream, so the DiscoveryNode argument adds nothing to
        // the result.
        return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse(in);
    }

    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse releaseLocks(final ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest request,
            final Task task) {

        // Each entry raises totalShards exactly once, so total always equals successful plus
        // failed; with three entries, one missing, one freed and one not freed, the result is 3, 1
        // and 2.
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        // Every node gets the whole lock: only the contexts held by this node are freed here.
        request.withNodeId(clusterService.localNode().getId());
        // Each key is a locked shard and each value is the context id used both for the lookup and
        // for the free.
        for (ObjectObjectCursor<SearchLock.LockedShard, ShardSearchContextId> entry : request.getContextIds().getReaderContextIds()) {
            final ReaderContext readerContext;
            try {
                // Throws SearchContextMissingException when no reader context with this id exists
                // on the node.
                readerContext = searchContextService.getReaderContext(entry.value);
            } catch (SearchContextMissingException e) {
                // A context already gone is counted as a failed shard too.
                totalShards++;
                failedShards++;
                continue;
            }

            // The cache is cleared while the reader context is still held, before the context is
            // freed; null means no cache is attached to it.
            final ShardCache contextShardCache = PitCacheAccessor.getShardCache(readerContext);
            if (contextShardCache != null) {
                contextShardCache.clear();
            }

            // Returns whether the SearchService removed the context; a false result counts the
            // shard as failed rather than throwing.
            final boolean isReleased = searchContextService.getSearchService().freeReaderContext(entry.value);
            totalShards++;
            if (isReleased) {
                successfulShards++;
            } else {
                failedShards++;
            }
        }

        // Only the three counts and the local node are reported, not which shards failed.
        return new ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards);
    }

    // ***** Abstract TransportNodesAction methods *****
    @Override
    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse nodeOperation(final ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest request,
            final Task task) {
        // These overrides only delegate to the typed methods above.
        return releaseLocks(request, task);
    }

    @Override
    protected ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse newNodeResponse(final StreamInput input, final DiscoveryNode node)
            throws IOException {
        return readNodeResponse(input, node);
    }

    @Override
    protected ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest newNodeRequest(final ReleaseSearchLockRequest request) {
        return buildNodeRequest(request);
    }

    @Override
    protected ReleaseSearchLockResponse newResponse(final ReleaseSearchLockRequest request,
            final List<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> responses, final List<FailedNodeException> failures) {
        return buildResponse(request, responses, failures);
    }
}
