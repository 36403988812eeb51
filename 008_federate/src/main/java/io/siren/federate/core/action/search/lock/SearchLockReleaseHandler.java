/*
 * Releases search locks on nodes: newNodeRequest puts the whole lock set of the request into each
 * node request, and SearchLockInterceptor narrows it per node on send. nodeOperation runs on the
 * management pool and frees every reader context in the set it receives, counting those it freed
 * and those that were already gone. newResponse, on the coordinating node, logs the lock count and
 * wraps the node replies and the node failures.
 */
package io.siren.federate.core.action.search.lock;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;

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
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Frees, on each node, the reader contexts a search lock holds there. Each node reports how many
 * contexts it released and how many were already gone.
 */
public class SearchLockReleaseHandler extends FederateNodesAction<ReleaseLockRequest, ReleaseLockResponse,
        ReleaseLockRequest.ReleaseLockNodeRequest, ReleaseLockResponse.ReleaseLockNodeResponse> {

    private static final Logger logger = LogManager.getLogger(SearchLockReleaseHandler.class);

    /**
     * Reader contexts are freed through this node's own SearchService, since each context exists
     * only on the node that opened it.
     */
    private final SearchService searchService;

    @Inject
    public SearchLockReleaseHandler(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                    SearchService searchService, ActionFilters actionFilters) {
        super(ReleaseLockAction.ACTION_NAME, clusterService, transportService, actionFilters, ReleaseLockRequest.ReleaseLockNodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.searchService = searchService;
    }

    @Override
    protected ReleaseLockResponse newResponse(ReleaseLockRequest request, List<ReleaseLockResponse.ReleaseLockNodeResponse> responses,
                                              List<FailedNodeException> failures) {
        // The size is that of the whole request, not of the number of contexts actually freed,
        // which is in the node replies.
        logger.debug("Released search locks of {} shards", request.getSearchLocks().size());
        return new ReleaseLockResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected ReleaseLockRequest.ReleaseLockNodeRequest newNodeRequest(ReleaseLockRequest request) {
        // Every node gets the same full lock set here; without the interceptor's filtering, a node
        // would also try to free the ids of other nodes.
        return new ReleaseLockRequest.ReleaseLockNodeRequest(request.getSearchLocks());
    }

    @Override
    protected ReleaseLockResponse.ReleaseLockNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        // The node argument is unused, since the node is read back from the stream by the node
        // response.
        return new ReleaseLockResponse.ReleaseLockNodeResponse(in);
    }

    @Override
    protected ReleaseLockResponse.ReleaseLockNodeResponse nodeOperation(ReleaseLockRequest.ReleaseLockNodeRequest request, Task task) {
        int totalShards = 0;
        int successfulShards = 0;
        // Only the context id (entry.value) is used; the shard key is not needed to free a
        // context.
        for (ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : request.getSearchLocks().getEntries()) {
            totalShards++;
            // freeReaderContext returns false when no such context exists, for example when its
            // keep alive has expired or it was freed before, so that case is counted rather than
            // thrown.
            if (searchService.freeReaderContext(entry.value)) {
                successfulShards++;
            }
        }
        // The third count is the number of locks that were not freed; for example, with 3 locks of
        // which 1 had expired, the counts are 3 total, 2 successful and 1.
        return new ReleaseLockResponse.ReleaseLockNodeResponse(clusterService.localNode(), totalShards, successfulShards,
                totalShards - successfulShards);
    }
}
