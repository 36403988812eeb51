/*
 * Looks up, on each node, the point-in-time context cached in the reader contexts of a search
 * lock. Node requests carry only the lock id. nodeOperation walks the lock's reader context ids,
 * resolves each one to a live reader context and stops at the first whose pit cache holds a
 * context. It records a shard failure with a reason for each expired context or missing cache.
 * newResponse bundles the node responses and node failures into a ReadPitCacheResponse.
 */
package io.siren.federate.core.action.search.cache.pit.aqp;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.planner.aqp.response.PitContext;
import io.siren.federate.core.task.pit.PitCacheHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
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
import org.elasticsearch.transport.TransportService;

public class ReadPitCacheAction extends FederateNodesAction<ReadPitCacheRequest, ReadPitCacheResponse,
                                                          ReadPitCacheRequest.ReadPitCacheNodeRequest, ReadPitCacheResponse.ReadPitCacheNodeResponse> {
    private static final Logger logger = LogManager.getLogger(ReadPitCacheAction.class);

    /**
     * Resolves shard search context ids to the reader contexts still open on this node.
     */
    private final ReaderContextLookup readerContextLookup;

    @Inject
    public ReadPitCacheAction(ThreadPool threadPool,
                              ClusterService clusterService,
                              TransportService transportService,
                              SearchService searchService,
                              ActionFilters actionFilters){
        // Node operations run on the management thread pool.
        super("indices:data/read/federate/pit/aqp/cache/read", clusterService, transportService, actionFilters,
                ReadPitCacheRequest.ReadPitCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.readerContextLookup = new ReaderContextLookup(searchService);
    }

    @Override
    protected ReadPitCacheResponse newResponse(ReadPitCacheRequest request, List<ReadPitCacheResponse.ReadPitCacheNodeResponse> lookupJoinReferencesNodeRespons,
                                                  List<FailedNodeException> failures) {
        logger.debug("cache pit context in search lock: {}", request.getLockId());
        return new ReadPitCacheResponse(clusterService.getClusterName(), lookupJoinReferencesNodeRespons, failures);
    }

    @Override
    protected ReadPitCacheRequest.ReadPitCacheNodeRequest newNodeRequest(ReadPitCacheRequest request) {
        // Only the lock id goes to the nodes; each node gets the shard context ids from the search
        // lock itself.
        return new ReadPitCacheRequest.ReadPitCacheNodeRequest(request.getLockId());
    }

    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(in);
    }

    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse nodeOperation(ReadPitCacheRequest.ReadPitCacheNodeRequest request, Task task) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        // Stays null if no visited cache holds a context; the node response then reports an empty
        // Optional.
        PitContext pitContext = null;

        for (ObjectObjectCursor<SearchLock.LockedShard, ShardSearchContextId> entry : request.getSearchLock().getReaderContextIds()) {
            // Counted before the lookup, so each visited entry adds one to total and one to either
            // successful or failed.
            totalShards ++;
            ReaderContext readerContext;
            try {
                readerContext = readerContextLookup.findReaderContext(entry.value);
            }catch (SearchContextMissingException e){
                failedShards ++;
                // The failure carries the lookup exception as its cause, so callers can see why
                // this shard's context was gone.
                shardFailures.add(new DefaultShardOperationFailedException(
                        new ElasticsearchException("reader context expired", e)));
                continue;
            }

            PitContextCache pitCache = PitCacheHelper.getPitContextCache(readerContext);
            if (pitCache == null){
                failedShards ++;
                shardFailures.add(new DefaultShardOperationFailedException(
                        new ElasticsearchException("point in time context cache is missing")));
                continue;
            }

            // A cache that holds no context still counts as a successful shard, and the loop moves
            // on to the next entry.
            successfulShards ++;
            pitContext = pitCache.getPitContext().orElse(null);
            if (pitContext != null){
                // Entries after the first context found are never visited or counted, so total can
                // be smaller than the number of locked shards: with four entries where the first
                // is expired and the second holds a context, the node reports total 2, successful
                // 1, failed 1.
                break;
            }
        }

        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(
                clusterService.localNode(),
                totalShards,
                successfulShards,
                failedShards,
                shardFailures,
                pitContext );
    }

}
