package io.siren.federate.core.action.search.cache.pit;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.ShardContextCache;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.task.SearchTasks.ReaderCacheAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.nodes.BaseNodeRequest;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
* Looks up the PIT context from the PIT context cache of the requested shards,
* stopping at the first shard that holds one.
* Shard failures are collected in the node response.
**/
public class ReadPitCacheNodesAction extends FederateNodesAction<ReadPitCacheRequest, PitLookupResponse, ReadPitCacheRequest.NodeRequest, PitLookupResponse.NodeResponse> {

    private static final Logger logger = LogManager.getLogger(ReadPitCacheNodesAction.class);
    private final org.elasticsearch.search.a searchContextReader;


    @Inject
    public ReadPitCacheNodesAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                     SearchService searchService, ActionFilters actionFilters) {
        super("indices:data/read/federate/pit/cache/read", threadPool, clusterService, transportService, actionFilters,
                ReadPitCacheRequest::new, ReadPitCacheRequest.NodeRequest::new, ThreadPool.Names.MANAGEMENT,
                PitLookupResponse.NodeResponse.class);
       this.searchContextReader = new org.elasticsearch.search.a(searchService);
    }


    /**
     * Merges node responses and node failures into one lookup response. A failed node does not
     * fail the whole request.
     */
    protected PitLookupResponse aggregateNodeResponses(ReadPitCacheRequest request, List<PitLookupResponse.NodeResponse> lookupJoinReferencesNodeRespons, List<FailedNodeException> failures) {
        logger.debug("cache pit context in search lock: {}", request.contextIds());
        return new PitLookupResponse(clusterService.getClusterName(), lookupJoinReferencesNodeRespons, failures);
    }

    protected ReadPitCacheRequest.NodeRequest buildNodeRequest(ReadPitCacheRequest request) {
        return new ReadPitCacheRequest.NodeRequest(request.contextIds());
    }

    protected PitLookupResponse.NodeResponse readNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new PitLookupResponse.NodeResponse(in);
    }

    /**
     * Visits the listed shards in map iteration order and stops at the first cache that holds a
     * PIT context. Shards after that point are neither visited nor counted. Every visited shard
     * increments totalShards, and also exactly one of successfulShards or failedShards. For
     * example, with four entries and a context found in the second, the counts are total 2,
     * successful 2, failed 0. If no shard holds a context, the response carries null.
     */
    protected PitLookupResponse.NodeResponse collectPitContexts(ReadPitCacheRequest.NodeRequest request) {
        int totalShards = 0;
        int successfulShards = 0;
        int failedShards = 0;
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        PitExecutionContext.PitContext pitContext = null;
        for (ObjectObjectCursor<SearchLocks.ShardKey, ShardSearchContextId> entry : request.contextIds().cursors()) {

                try {
                    // May throw when the reader context is no longer available. The catch below
                    // records that case.
                    ReaderContext readerContext = this.searchContextReader.a(entry.value);

                    ShardContextCache pitCache = ReaderCacheAccess.shardContextCache(readerContext);
                    // A reader context without a cache counts as a failed shard, and the scan
                    // continues.
                    if (pitCache == null) {
                        totalShards++;
                        failedShards++;
                        shardFailures.add(new DefaultShardOperationFailedException(new ElasticsearchException("point in time context cache is missing")));
                    }else {
                        totalShards++;
                        successfulShards++;
                        // A cache that holds no PIT context still counts as a success, and the
                        // scan moves on to the next shard.
                        pitContext = pitCache.getPitContext().orElse(null);
                        if (pitContext != null) {
                            break;
                        }
                    }
                }catch (Exception e) {
                    totalShards++;
                    failedShards++;
                    shardFailures.add(new DefaultShardOperationFailedException(new ElasticsearchException("reader context expired", e)));
                }

        }
        return new PitLookupResponse.NodeResponse(clusterService.localNode(), totalShards, successfulShards, failedShards, shardFailures , pitContext);
    }

    @Override
    protected BaseNodeResponse nodeOperation(BaseNodeRequest request) {
        // The cast holds because newNodeRequest always builds a ReadPitCacheRequest.NodeRequest.
        return collectPitContexts((ReadPitCacheRequest.NodeRequest) request);
    }

    @Override
    protected BaseNodeResponse newNodeResponse(StreamInput input, DiscoveryNode node) throws IOException {
        return this.readNodeResponse(input, node);
    }

    @Override
    protected BaseNodeRequest newNodeRequest(BaseNodesRequest request) {
        return this.buildNodeRequest((ReadPitCacheRequest) request);
    }

    @Override
    protected BaseNodesResponse newResponse(BaseNodesRequest request, List list, List list1) {
        return this.aggregateNodeResponses((ReadPitCacheRequest) request,list,list1);
    }
}
