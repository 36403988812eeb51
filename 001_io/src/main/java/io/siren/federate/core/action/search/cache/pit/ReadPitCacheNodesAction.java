/*
 * Runs a nodes action that reads back a PIT context cached by CreatePitCacheNodesAction in the
 * per-reader PitContextCache of each listed shard search context. Node requests carry only the
 * context id map. nodeOperation runs collectPitContexts on the MANAGEMENT executor, which returns
 * the node's shard counts, its shard failures and the PIT context it found, or null. The
 * coordinating node then wraps the node replies and node-level failures in a ReadPitCacheResponse.
 */
package io.siren.federate.core.action.search.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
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
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
* Looks up the PIT context from the PIT context cache of the requested shards,
* stopping at the first shard that holds one.
* Shard failures are collected in the node response.
**/
public class ReadPitCacheNodesAction extends FederateNodesAction<ReadPitCacheRequest, ReadPitCacheResponse, ReadPitCacheRequest.ReadPitCacheNodeRequest, ReadPitCacheResponse.ReadPitCacheNodeResponse> {

    private static final Logger logger = LogManager.getLogger(ReadPitCacheNodesAction.class);
    /**
     * Looks up reader contexts of the local SearchService by shard context id.
     */
    private final org.elasticsearch.search.SearchServiceInternals searchContextReader;


    @Inject
    public ReadPitCacheNodesAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                     SearchService searchService, ActionFilters actionFilters) {
        super("indices:data/read/federate/pit/cache/read", clusterService, transportService, actionFilters,
                ReadPitCacheRequest.ReadPitCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
       this.searchContextReader = new org.elasticsearch.search.SearchServiceInternals(searchService);
    }


    protected ReadPitCacheResponse aggregateNodeResponses(ReadPitCacheRequest request, List<ReadPitCacheResponse.ReadPitCacheNodeResponse> lookupJoinReferencesNodeRespons, List<FailedNodeException> failures) {
        // Called once with all node replies and node failures. Shard failures stay inside each
        // node response and are not merged here.
        logger.debug("cache pit context in search lock: {}", request.contextIds());
        return new ReadPitCacheResponse(clusterService.getClusterName(), lookupJoinReferencesNodeRespons, failures);
    }

    protected ReadPitCacheRequest.ReadPitCacheNodeRequest buildNodeRequest(ReadPitCacheRequest request) {
        // Only the context ids travel to the nodes, because a read needs no PIT id or context.
        return new ReadPitCacheRequest.ReadPitCacheNodeRequest(request.contextIds());
    }

    protected ReadPitCacheResponse.ReadPitCacheNodeResponse readNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(in);
    }

    protected ReadPitCacheResponse.ReadPitCacheNodeResponse collectPitContexts(ReadPitCacheRequest.ReadPitCacheNodeRequest request) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        // Stays null unless some visited shard's cache holds a context, and in that case null is
        // what goes into the response.
        PitExecutionContext.PitContext pitContext = null;
        for (ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : request.getContextIds().getEntries()) {

                // Any exception from the lookup, the cache accessor or the read is counted as a
                // failed shard labelled "reader context expired", with the original exception as
                // cause. One bad entry therefore never stops the remaining entries.
                try {
                    ReaderContext readerContext = this.searchContextReader.getReaderContext(entry.value);

                    PitContextCache pitCache = PitCacheAccessor.getPitContextCache(readerContext);
                    // A reader context without a cache counts as a failure rather than an empty
                    // result, and the loop moves on to the next entry.
                    if (pitCache == null) {
                        totalShards++;
                        failedShards++;
                        shardFailures.add(new DefaultShardOperationFailedException(new ElasticsearchException("point in time context cache is missing")));
                    }else {
                        totalShards++;
                        successfulShards++;
                        // An empty cache still counts as a successful shard, and the search
                        // continues with the next entry.
                        pitContext = pitCache.getPitContext().orElse(null);
                        if (pitContext != null) {
                            // Leaving early means later entries are never counted. With A empty, B
                            // holding a context and C after it, the counts are total 2, successful
                            // 2, failed 0, and C is never looked up.
                            break;
                        }
                    }
                }catch (Exception e) {
                    totalShards++;
                    failedShards++;
                    shardFailures.add(new DefaultShardOperationFailedException(new ElasticsearchException("reader context expired", e)));
                }

        }
        // The counts cover only the entries visited before the stop, so totalShards can be smaller
        // than the number of entries.
        return new ReadPitCacheResponse.ReadPitCacheNodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards, shardFailures , pitContext);
    }

    /**
     * This override and the three below only delegate to the matching protected helper.
     */
    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse nodeOperation(ReadPitCacheRequest.ReadPitCacheNodeRequest request, Task task) {
        return collectPitContexts(request);
    }

    @Override
    protected ReadPitCacheResponse.ReadPitCacheNodeResponse newNodeResponse(StreamInput input, DiscoveryNode node) throws IOException {
        return this.readNodeResponse(input, node);
    }

    @Override
    protected ReadPitCacheRequest.ReadPitCacheNodeRequest newNodeRequest(ReadPitCacheRequest request) {
        return this.buildNodeRequest(request);
    }

    @Override
    protected ReadPitCacheResponse newResponse(ReadPitCacheRequest request, List<ReadPitCacheResponse.ReadPitCacheNodeResponse> list, List<FailedNodeException> list1) {
        return this.aggregateNodeResponses(request,list,list1);
    }
}
