/*
 * Runs a nodes action that stores one PIT context in the per-reader PitContextCache of a set of
 * shard search contexts. The coordinating node sends every target node the same request, carrying
 * the context id map, PIT id and PIT context. nodeOperation runs registerPitCloseHooks on the
 * MANAGEMENT executor, and each node replies with its own shard counts. The coordinator then wraps
 * the node replies and node failures in a CreatePitCacheResponse. The close hook that a node
 * installs later sends a ClosePitAction through the node client, using the context still held in
 * that shard's cache.
 */
package io.siren.federate.core.action.search.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.planner.ref.ClosePitAction;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.task.cache.PitCacheAccessor;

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

/**
* Caches the PIT context in the context cache of each requested shard,
* and registers a hook on close of the first shard's reader context,
* in order to close the PIT via the Planner.
**/
public class CreatePitCacheNodesAction extends FederateNodesAction<CreatePitCacheRequest, CreatePitCacheResponse,
        CreatePitCacheRequest.CreatePitCacheNodeRequest, CreatePitCacheResponse.CreatePitCacheNodeResponse> {

    private static final Logger logger = LogManager.getLogger(CreatePitCacheNodesAction.class);

    /**
     * Looks up reader contexts of the local SearchService by shard context id. A missing context
     * surfaces as SearchContextMissingException, which registerPitCloseHooks counts as a failed
     * shard.
     */
    private final org.elasticsearch.search.SearchServiceInternals searchContextReader;
    /**
     * Used only inside the close hook, to send the ClosePitAction request when the hooked reader
     * context closes.
     */
    private final Client client;

    @Inject
    public CreatePitCacheNodesAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                     SearchService searchService, ActionFilters actionFilters, Client client) {
        // Node requests are decoded with CreatePitCacheNodeRequest's stream constructor and
        // handled on the MANAGEMENT executor.
        super("indices:data/read/federate/pit/cache/create", clusterService, transportService, actionFilters,
                CreatePitCacheRequest.CreatePitCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.searchContextReader = new org.elasticsearch.search.SearchServiceInternals(searchService);
        this.client = client;
    }


    protected CreatePitCacheResponse aggregateNodeResponses(CreatePitCacheRequest request, List<CreatePitCacheResponse.CreatePitCacheNodeResponse> cacheJoinReferencesNodeRespons, List<FailedNodeException> failures) {
        // Called once on the coordinating node with all node replies and node-level failures. Node
        // failures are passed through as they are, not folded into the shard counts.
        logger.debug("cache pit context in search lock: {}", request.contextIds());
        return new CreatePitCacheResponse(clusterService.getClusterName(), cacheJoinReferencesNodeRespons, failures);
    }

    protected CreatePitCacheRequest.CreatePitCacheNodeRequest buildNodeRequest(CreatePitCacheRequest request) {
        // Every target node gets the full context id map, PIT id and PIT context, not a subset for
        // that node.
        return new CreatePitCacheRequest.CreatePitCacheNodeRequest(request.contextIds(), request.getPitId(), request.getPitContext());
    }

    protected CreatePitCacheResponse.CreatePitCacheNodeResponse readNodeResponse(StreamInput in, org.elasticsearch.cluster.node.DiscoveryNode discoveryNode) throws IOException {
        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(in);
    }

    /**
     * Stores the PIT context in the context cache of each listed shard, and adds a close hook only
     * on the first shard's reader context. Each live entry adds one to both the total and successful
     * counts, and an expired reader context adds one to the total and failed counts. Any other
     * exception from the lookup or the cache escapes this method instead of being counted. With
     * three live entries the counts are total 3, successful 3, failed 0, and there is one hook.
     */
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse registerPitCloseHooks(CreatePitCacheRequest.CreatePitCacheNodeRequest request) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        boolean onCloseAdded = false;
        // Entries are visited in the map's iteration order, and that order decides which reader
        // context carries the hook.
        for (ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : request.getContextIds().getEntries()) {
            ReaderContext readerContext;
            try {
                readerContext = searchContextReader.getReaderContext(entry.value);
            } catch (SearchContextMissingException e) {
                totalShards++;
                failedShards++;
                continue;
            }
            PitContextCache pitContextCache = PitCacheAccessor.getPitContextCache(readerContext);
            // The PIT context is stored in every live shard's cache, so ReadPitCacheNodesAction
            // can later read it back from any of them.
            pitContextCache.setPitContext(request.getPitContext());

            // The hook goes on the first entry whose lookup succeeds, which is not always the
            // first entry. With A expired and B and C live, B gets the hook and the counts are
            // total 3, successful 2, failed 1.
            if (!onCloseAdded) {
                readerContext.addOnClose(() -> {
                    // The cache is read when the reader context closes, not when the hook is
                    // registered. If the context has been cleared from this cache by then, no
                    // close request is sent.
                    if (pitContextCache.getPitContext().isPresent()) {
                        ClosePitRequest closePitRequest = new ClosePitRequest(request.getPitId());
                        closePitRequest.setPitContext(pitContextCache.getPitContext().get());
                        // The close request sent from the hook is flagged not to release search
                        // locks.
                        closePitRequest.setReleaseSearchLocks(false);
                        // Sent through the node client with no listener, so the hook does not wait
                        // for the close or see whether it fails.
                        client.execute(ClosePitAction.INSTANCE, closePitRequest);
                    }
                });
                onCloseAdded = true;
            }
            totalShards++;
            successfulShards++;
        }
        // The counts cover this node only. An empty context id map gives 0, 0 and 0 and installs
        // no hook.
        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards);
    }

    /**
     * This override and the three below only delegate to the matching protected helper.
     */
    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse nodeOperation(CreatePitCacheRequest.CreatePitCacheNodeRequest request, Task task) {
        return registerPitCloseHooks(request);
    }

    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse newNodeResponse(StreamInput input, DiscoveryNode node) throws IOException {
        return this.readNodeResponse(input, node);
    }

    @Override
    protected CreatePitCacheRequest.CreatePitCacheNodeRequest newNodeRequest(CreatePitCacheRequest request) {
        return this.buildNodeRequest(request);
    }

    @Override
    protected CreatePitCacheResponse newResponse(CreatePitCacheRequest request, List<CreatePitCacheResponse.CreatePitCacheNodeResponse> list, List<FailedNodeException> list1) {
        return this.aggregateNodeResponses(request,list,list1);
    }
}
