/*
 * Runs pit cache creation as a nodes action. The request fans out to the nodes listed in its
 * context ids, each node stores the pit context beside its shard reader contexts, and the per-node
 * counts are merged into a CreatePitCacheResponse. On each node, cachePitContexts walks the shard
 * contexts and puts the pit context into each reader's PitContextCache. It also attaches one close
 * hook that later sends a ClosePitRequest. The overridden framework hooks only cast and delegate,
 * and node work runs on the MANAGEMENT thread pool.
 */
package io.siren.federate.core.action.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.planner.pit.ClosePitAction;
import io.siren.federate.core.action.planner.pit.ClosePitRequest;
import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.common.pit.PitContexts;
import io.siren.federate.core.index.PitContextCache;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchContextMissingException;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportCreatePitCacheAction extends TransportNodesAction<CreatePitCacheRequest, CreatePitCacheResponse,
        CreatePitCacheRequest.NodeRequest, CreatePitCacheResponse.NodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(TransportCreatePitCacheAction.class);
    /**
     * Built from the search service and queried in cachePitContexts for each listed shard context.
     */
    private final org.elasticsearch.search.SearchServiceInternals readerContexts;
    /**
     * Sends the ClosePitRequest from the close hook.
     */
    private final Client client;

    @Inject
    public TransportCreatePitCacheAction(ThreadPool threadPool, ClusterService clusterService,
                                         TransportService transportService, SearchService searchService,
                                         ActionFilters actionFilters, Client client) {
        // Node requests are read with NodeRequest::new, and node responses are typed as
        // CreatePitCacheResponse.NodeResponse.
        super(CreatePitCacheAction.NAME, threadPool, clusterService, transportService, actionFilters,
                CreatePitCacheRequest::new,
                CreatePitCacheRequest.NodeRequest::new,
                ThreadPool.Names.MANAGEMENT, CreatePitCacheResponse.NodeResponse.class);

        this.readerContexts = new org.elasticsearch.search.SearchServiceInternals(searchService);
        this.client = client;
    }


    /**
     * Node failures pass through unchanged, so a node whose loop threw shows up there and not in
     * the shard counts.
     */
    protected CreatePitCacheResponse aggregateNodeResponses(CreatePitCacheRequest request, List<CreatePitCacheResponse.NodeResponse> cacheJoinReferencesNodeRespons,
                                                            List<FailedNodeException> failures) {

        LOGGER.debug("cache pit context in search lock: {}", request.getContextIds());
        return new CreatePitCacheResponse(clusterService.getClusterName(), cacheJoinReferencesNodeRespons, failures);
    }

    /**
     * Every node gets the full context ids, pit id and pit context; nothing here narrows the
     * context ids to the receiving node.
     */
    protected CreatePitCacheRequest.NodeRequest toNodeRequest(CreatePitCacheRequest request) {
        return new CreatePitCacheRequest.NodeRequest(request.getContextIds(), request.getPitId(), request.getPitContext());
    }

    protected CreatePitCacheResponse.NodeResponse readNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new CreatePitCacheResponse.NodeResponse(in);
    }

    /**
     * Every live listed shard context counts as both total and successful, and an expired one as
     * total and failed. Any other exception in this loop fails the whole node, which is reported as
     * a node failure rather than as failed shards.
     */
    protected CreatePitCacheResponse.NodeResponse cachePitContexts(CreatePitCacheRequest.NodeRequest request) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        // because of the onClose method, we only need one per node
        boolean onCloseAdded = false;
        for (ObjectObjectCursor<ContextIds.SearchShardTarget2, ShardSearchContextId> entry : request.getContextIds().getShardContexts() ) {
            // Find the reader context of the shard in the search service
            ReaderContext readerContext;
            try {
                readerContext = readerContexts.a(entry.value);
            } catch (SearchContextMissingException e) {
                totalShards+=1;
                failedShards+=1;
                continue;
            }
            PitContextCache pitContextCache = PitContexts.getPointInTimeContextCache(readerContext);
            // Every live reader context gets the same pit context, so any of them can supply it
            // later.
            pitContextCache.put(request.getPitContext());
            if (!onCloseAdded) {
                // Close the pit on this node once the reader context is closed
                readerContext.addOnClose(() -> {
                    if (pitContextCache.getPitContext().isPresent()) {
                        ClosePitRequest closePitRequest = new ClosePitRequest(request.getPitId());
                        closePitRequest.setPitContext(pitContextCache.getPitContext().get());
                        closePitRequest.setReleaseReaders(false);
                        client.execute(ClosePitAction.INSTANCE, closePitRequest);
                    }
                });
                // Only adds one per node to the shard
                onCloseAdded = true;
            }
            totalShards+=1;
            successfulShards+=1;
        }
        // Example: with three listed contexts of which one is missing, the node reports total 3,
        // successful 2 and failed 1.
        return new CreatePitCacheResponse.NodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards);
    }

    /**
     * The hooks below take raw framework types. Each one casts to this action's concrete request
     * or response class and delegates to the typed method above.
     */
    @Override
    protected BaseNodeResponse nodeOperation(BaseNodeRequest request) {
        return cachePitContexts((CreatePitCacheRequest.NodeRequest) request);
    }

    @Override
    protected BaseNodeResponse newNodeResponse(StreamInput input, DiscoveryNode node) throws IOException {
        return readNodeResponse(input, node);
    }

    @Override
    protected BaseNodeRequest newNodeRequest(BaseNodesRequest request) {
        return toNodeRequest((CreatePitCacheRequest) request);
    }

    @Override
    protected BaseNodesResponse newResponse(BaseNodesRequest request, List list, List list1) {
        return aggregateNodeResponses((CreatePitCacheRequest) request, list, list1);
    }
}
