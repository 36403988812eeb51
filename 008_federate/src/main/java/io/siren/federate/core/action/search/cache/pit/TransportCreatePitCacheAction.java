/*
 * Stores the given pit context in the pit cache of each reader context referenced by the search
 * locks on a node, and tags that reader context with the pit job id. Each node walks its lock
 * entries and counts reader contexts that can no longer be found as failed shards. It also
 * registers at most one close hook, which sends a ClosePitRequest when that reader context closes.
 * The coordinating side only wraps node answers and node failures into a CreatePitCacheResponse.
 * The overridden base methods delegate to the protected helpers.
 */
package io.siren.federate.core.action.search.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.planner.ref.ClosePitAction;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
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

public class TransportCreatePitCacheAction extends
        FederateNodesAction<CreatePitCacheRequest, CreatePitCacheResponse,
        CreatePitCacheRequest.CreatePitCacheNodeRequest,
        CreatePitCacheResponse.CreatePitCacheNodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(TransportCreatePitCacheAction.class);

    /**
     * Resolves shard search context ids to the live reader contexts held by the search service.
     */
    private final ReaderContextLookup readerContextLookup;

    /**
     * In this class, used only by the close hook to send the ClosePitRequest.
     */
    private final Client client;

    @Inject
    public TransportCreatePitCacheAction(
            final ThreadPool threadPool,
            final ClusterService clusterService,
            final TransportService transportService,
            final SearchService searchService,
            final ActionFilters actionFilters,
            final Client client) {
        // Hands the base action the node request's stream constructor and the management thread
        // pool executor.
        super(CreatePitCacheAction.NAME, clusterService, transportService, actionFilters,
                CreatePitCacheRequest.CreatePitCacheNodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.readerContextLookup = new ReaderContextLookup(searchService);
        this.client = client;
    }

    /**
     * Logs the locks at debug level and packages the node answers and node failures as they are.
     */
    protected CreatePitCacheResponse buildResponse(CreatePitCacheRequest request,
            List<CreatePitCacheResponse.CreatePitCacheNodeResponse> cacheJoinReferencesNodeRespons,
            List<FailedNodeException> failures) {
        LOGGER.debug("cache pit context in search lock: {}", request.contextIds());
        return new CreatePitCacheResponse(clusterService.getClusterName(), cacheJoinReferencesNodeRespons,
                failures);
    }

    /**
     * Each node receives the outer request's full locks, pit id and pit context.
     */
    protected CreatePitCacheRequest.CreatePitCacheNodeRequest buildNodeRequest(CreatePitCacheRequest request) {
        return new CreatePitCacheRequest.CreatePitCacheNodeRequest(request.contextIds(), request.getPitId(),
                request.getPitContext());
    }

    protected CreatePitCacheResponse.CreatePitCacheNodeResponse readNodeResponse(final StreamInput in,
            final DiscoveryNode discoveryNode) throws IOException {
        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(in);
    }

    /**
     * A reader context that has expired counts as a failed shard. Any other exception from the
     * lookup or the cache is not caught here and fails this node as a whole.
     */
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse executeNodeOperation(
            final CreatePitCacheRequest.CreatePitCacheNodeRequest request,
            Task task) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;

        // Ensures at most one close hook is attached in each node operation.
        boolean onCloseAdded = false;

        // Visits entries in the order getEntries yields; each entry value is the shard search
        // context id to resolve.
        for (final ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : request.getContextIds()
                .getEntries()) {
            final ReaderContext readerContext;
            try {
                readerContext = readerContextLookup.getReaderContext(entry.value);
            } catch (final SearchContextMissingException e) {
                totalShards++;
                failedShards++;
                continue;
            }
            // The cache is captured by the close hook below, so the hook later reads this same
            // cache.
            final PitContextCache pitContextCache = PitCacheAccessor.getPitContextCache(readerContext);

            pitContextCache.setPitContext(request.getPitContext());
            // Records the pit job id on the reader context next to the cached pit context.
            NodeShardCachingContext.setPitJob(readerContext, request.getPitContext().getJobId());

            // The close hook that releases the pit context is registered on the first reader context only
            if (!onCloseAdded) {
                // The hook reads the cache at close time, so it sends a close request only if a
                // pit context is still present then. It takes the pit id from the request captured
                // now.
                readerContext.addOnClose(() -> {
                    if (pitContextCache.getPitContext().isPresent()) {
                        final ClosePitRequest closePitRequest = new ClosePitRequest(request.getPitId());
                        closePitRequest.setPitContext(pitContextCache.getPitContext().get());
                        // Asks the close to leave the search locks in place.
                        closePitRequest.setReleaseSearchLocks(false);
                        // The returned future is ignored, so the hook does not wait for the close
                        // to finish.
                        client.execute(ClosePitAction.INSTANCE, closePitRequest);
                    }
                });
                // Set only once a reader context was found, so if the first entries are missing,
                // the hook goes on the first live one.
                onCloseAdded = true;
            }
            totalShards++;
            successfulShards++;
        }

        // The answer names this node as its source.
        return new CreatePitCacheResponse.CreatePitCacheNodeResponse(clusterService.localNode(), totalShards,
                successfulShards,
                failedShards);
    }

    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse nodeOperation(
            CreatePitCacheRequest.CreatePitCacheNodeRequest request, Task task) {
        return executeNodeOperation(request, task);
    }

    @Override
    protected CreatePitCacheResponse.CreatePitCacheNodeResponse newNodeResponse(StreamInput input,
            DiscoveryNode node) throws IOException {
        return readNodeResponse(input, node);
    }

    @Override
    protected CreatePitCacheRequest.CreatePitCacheNodeRequest newNodeRequest(CreatePitCacheRequest request) {
        return buildNodeRequest(request);
    }

    @Override
    protected CreatePitCacheResponse newResponse(CreatePitCacheRequest request,
            List<CreatePitCacheResponse.CreatePitCacheNodeResponse> responses,
            List<FailedNodeException> failures) {
        return buildResponse(request, responses, failures);
    }
}
