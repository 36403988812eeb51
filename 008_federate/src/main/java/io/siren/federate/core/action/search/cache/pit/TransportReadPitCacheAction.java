/*
 * Looks for a cached pit context among the reader contexts that the search locks reference on each
 * node. Each node walks its lock entries. It records a failed shard and a failure entry when a
 * reader context is missing or has no pit cache, and it stops as soon as one shard yields a pit
 * context. The node answer carries the counts, the failures and that pit context, if any. The
 * coordinating side wraps node answers and node failures into a ReadPitCacheResponse, whose
 * getPitContext reads the first node answer.
 */
package io.siren.federate.core.action.search.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.task.cache.PitCacheAccessor;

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

public class TransportReadPitCacheAction extends
        FederateNodesAction<ReadPitCacheRequest, ReadPitCacheResponse,
        ReadPitCacheRequest.ReadPitCacheNodeRequest, ReadPitCacheResponse.ReadPitCacheNodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(TransportReadPitCacheAction.class);

    /**
     * Resolves shard search context ids to live reader contexts through the search service.
     */
    private final ReaderContextLookup readerContextLookup;

    @Inject
    public TransportReadPitCacheAction(
            final ThreadPool threadPool,
            final ClusterService clusterService,
            final TransportService transportService,
            final SearchService searchService,
            final ActionFilters actionFilters) {
        // Hands the base action the node request's stream constructor and the management thread
        // pool executor.
        super(ReadPitCacheAction.NAME, clusterService, transportService, actionFilters,
                ReadPitCacheRequest.ReadPitCacheNodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.readerContextLookup = new ReaderContextLookup(searchService);
    }

    /**
     * Packages node answers and node failures as they are; the debug line logs the locks.
     */
    protected ReadPitCacheResponse buildResponse(ReadPitCacheRequest request,
            List<ReadPitCacheResponse.ReadPitCacheNodeResponse> lookupJoinReferencesNodeRespons,
            List<FailedNodeException> failures) {
        LOGGER.debug("cache pit context in search lock: {}", request.contextIds());
        return new ReadPitCacheResponse(clusterService.getClusterName(), lookupJoinReferencesNodeRespons,
                failures);
    }

    /**
     * Each node receives the outer request's full locks.
     */
    protected ReadPitCacheRequest.ReadPitCacheNodeRequest buildNodeRequest(ReadPitCacheRequest request) {
        return new ReadPitCacheRequest.ReadPitCacheNodeRequest(request.contextIds());
    }

    protected ReadPitCacheResponse.ReadPitCacheNodeResponse readNodeResponse(final StreamInput in,
            final DiscoveryNode discoveryNode) throws IOException {
        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(in);
    }

    protected ReadPitCacheResponse.ReadPitCacheNodeResponse executeNodeOperation(
            final ReadPitCacheRequest.ReadPitCacheNodeRequest request,
            Task task) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;

        // One entry per failed shard, in visiting order, each wrapping an ElasticsearchException
        // with a short reason.
        final List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();

        // Stays null unless some visited shard holds a pit context, and is then sent as absent.
        PitExecutionContext.PitContext pitContext = null;

        // Visits entries in the order getEntries yields.
        for (final ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : request.getContextIds()
                .getEntries()) {
            try {
                final ReaderContext readerContext = readerContextLookup.getReaderContext(entry.value);
                final PitContextCache pitCache = PitCacheAccessor.getPitContextCache(readerContext);
                // A reader context without a pit cache counts as a failed shard rather than
                // failing the whole node.
                if (pitCache == null) {
                    totalShards++;
                    failedShards++;

                    shardFailures.add(new DefaultShardOperationFailedException(
                            new ElasticsearchException("point in time context cache is missing")));
                } else {
                    totalShards++;
                    successfulShards++;

                    // A cache without a pit context still counts as a successful shard, and the
                    // search moves on to the next entry.
                    pitContext = pitCache.getPitContext().orElse(null);

                    // Stop at the first shard that holds a pit context
                    if (pitContext != null) {
                        // Leaving early means the totals cover only visited shards. With entries A
                        // (cache, no context), B (missing), C (context) and D, the answer reports
                        // total 3, successful 2, failed 1, and D is never visited.
                        break;
                    }
                }
            } catch (final SearchContextMissingException e) {
                totalShards++;
                failedShards++;

                shardFailures.add(new DefaultShardOperationFailedException(
                        new ElasticsearchException("reader context expired", e)));
            }
        }

        // A node whose entries all fail or hold no pit context returns a null pit context, which
        // the response exposes as empty.
        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(
                clusterService.localNode(), totalShards, successfulShards, failedShards,
                shardFailures, pitContext);
    }

    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse nodeOperation(
            ReadPitCacheRequest.ReadPitCacheNodeRequest request, Task task) {
        return executeNodeOperation(request, task);
    }

    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse newNodeResponse(StreamInput input,
            DiscoveryNode node) throws IOException {
        return readNodeResponse(input, node);
    }

    @Override
    protected ReadPitCacheRequest.ReadPitCacheNodeRequest newNodeRequest(ReadPitCacheRequest request) {
        return buildNodeRequest(request);
    }

    @Override
    protected ReadPitCacheResponse newResponse(ReadPitCacheRequest request,
            List<ReadPitCacheResponse.ReadPitCacheNodeResponse> responses,
            List<FailedNodeException> failures) {
        return buildResponse(request, responses, failures);
    }
}
