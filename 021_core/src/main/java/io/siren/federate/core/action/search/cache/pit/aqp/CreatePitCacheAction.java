/*
 * Stores a point-in-time context in the per-shard caches of the reader contexts held by a search
 * lock, on each node that gets the request. newNodeRequest copies the lock id, pit target and pit
 * context into each node request. nodeOperation resolves each of the lock's reader context ids to
 * a live reader context, writes the pit context into its cache and counts each shard as successful
 * or failed. newResponse gathers the node responses and node failures. On each node, the first
 * reader context that gets the pit context also gets a close hook that closes the pit through the
 * client.
 */
package io.siren.federate.core.action.search.cache.pit.aqp;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitAction;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitRequest;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.task.pit.PitCacheHelper;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.client.internal.Client;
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

public class CreatePitCacheAction extends FederateNodesAction<CreatePitCacheRequest, CreatePitCacheResponse,
                                                          CreatePitCacheRequest.CreatePitCacheNodeRequest, CreatePitCacheResponse.CreatePitCacheNodeResponse> {
    private static final Logger logger = LogManager.getLogger(CreatePitCacheAction.class);

    /**
     * Resolves shard search context ids to the reader contexts this node still holds; built from
     * the injected search service.
     */
    private final ReaderContextLookup readerContextLookup;
    /**
     * Used only inside the close hook, to send the close pit request when the reader context
     * closes.
     */
    private final Client client;

    @Inject
    public CreatePitCacheAction(ThreadPool threadPool,
                                  ClusterService clusterService,
                                  TransportService transportService,
                                  SearchService searchService,
                                  ActionFilters actionFilters,
                                  Client client){
        // Node operations run on the management thread pool, and node requests are read back with
        // the node request's stream constructor.
        super("indices:data/read/federate/pit/aqp/cache/create", clusterService, transportService, actionFilters,
                CreatePitCacheRequest.CreatePitCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.readerContextLookup = new ReaderContextLookup(searchService);
        this.client = client;
    }

    @Override
    protected CreatePitCacheResponse newResponse(CreatePitCacheRequest request, List<CreatePitCacheResponse.CreatePitCacheNodeResponse> cacheJoinReferencesNodeRespons,
                                                  List<FailedNodeException> failures) {
        logger.debug("cache pit context in search lock: {}", request.getLockId());
        return new CreatePitCacheResponse(clusterService.getClusterName(), cacheJoinReferencesNodeRespons, failures);
    }

    @Override
    protected CreatePitCacheRequest.CreatePitCacheNodeRequest newNodeRequest(CreatePitCacheRequest request) {
        return new CreatePitCacheRequest.CreatePitCacheNodeRequest(request.getLockId(), request.getPitTarget(), request.getPitContext());
    }

    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(in);
    }

    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse nodeOperation(CreatePitCacheRequest.CreatePitCacheNodeRequest request, Task task) {
        // Each lock entry adds one to total and one to either successful or failed, so total
        // always equals successful plus failed; three entries with one expired context give 3, 2
        // and 1.
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        // Local to this call, so at most one close hook is registered per node per request,
        // whatever the number of shards.
        boolean onCloseAdded = false;

        for (ObjectObjectCursor<SearchLock.LockedShard, ShardSearchContextId> entry : request.getSearchLock().getReaderContextIds()) {
            ReaderContext readerContext;
            try {
                // An expired or released reader context throws here; that shard is counted as
                // failed and the loop moves on to the next entry.
                readerContext = readerContextLookup.findReaderContext(entry.value);
            } catch (SearchContextMissingException e) {
                totalShards ++;
                failedShards ++;
                continue;
            }

            PitContextCache pitContextCache = PitCacheHelper.getPitContextCache(readerContext);
            // A reader context without a pit cache can't hold the pit context, so it is counted as
            // failed as well.
            if (pitContextCache == null){
                totalShards ++;
                failedShards ++;
                continue;
            }

            // Overwrites any pit context already cached for this reader context.
            pitContextCache.setPitContext(request.getPitContext());

            // the pit is closed once, when the first cached reader context is closed
            if(onCloseAdded == false) {
                // The hook reads the cache when the reader context closes, not now, so it sends a
                // close only if a pit context is still cached then; the request keeps the cache
                // (clear cache false) and no listener is attached to its result.
                readerContext.addOnClose(() -> {
                    pitContextCache.getPitContext()
                            .map(pitContext -> {
                                ClosePitRequest closePitRequest = new ClosePitRequest(request.getPitTarget());
                                closePitRequest.setPitContext(pitContextCache.getPitContext().get());
                                closePitRequest.setClearCache(false);
                                return closePitRequest;
                            })
                            .ifPresent(closePitRequest -> client.execute(
                                    ClosePitAction.INSTANCE, closePitRequest));
                });

                // Set only after a successful cache write, so if the first shard fails the hook is
                // still added to a later shard.
                onCloseAdded = true;
            }

            totalShards ++;
            successfulShards ++;
        }

        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(
                clusterService.localNode(),
                totalShards,
                successfulShards,
                failedShards );
    }

}
