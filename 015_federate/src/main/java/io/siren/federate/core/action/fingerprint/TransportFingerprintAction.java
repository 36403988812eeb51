/*
 * Computes one fingerprint per shard for a query over a set of indices and hands them to
 * FingerprintResponse for reduction. The coordinator routes to the indices' search shards, giving
 * each shard request the context id that ContextIds holds for its node and shard. On the shard,
 * createSearchContext builds a search context over that reader context or a new one, the query
 * runs unscored over every segment through SegmentFingerprintCollector, and the per-segment values
 * are folded into one long. A reader context opened for a request is closed and freed by that
 * request; one named by id is left open.
 */
package io.siren.federate.core.action.fingerprint;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.codec.ByteCodec;
import io.siren.federate.core.codec.ReflectionUtil;
import io.siren.federate.core.codec.hash.XxHash64;
import io.siren.federate.core.search.collector.fingerprint.SegmentFingerprintCollector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportFingerprintAction extends TransportBroadcastAction<FingerprintRequest, FingerprintResponse,
        FingerprintRequest.ShardRequest, FingerprintResponse.ShardResponse> {

    /**
     * Reflective handle to ShardSearchRequest's private readerId field, looked up once at class
     * load and used to point a shard search request at a chosen reader context.
     */
    private static final Field READER_ID_FIELD = ReflectionUtil.getDeclaredField(ShardSearchRequest.class, "readerId");

    /**
     * Built once from the injected SearchService; every reader and search context call in this
     * class goes through it.
     */
    private final org.elasticsearch.search.SearchServiceInternals searchHelper;

    @Inject
    public TransportFingerprintAction(ClusterService clusterService, TransportService transportService,
            ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
            SearchService searchService) {
        // Registers both request readers and runs shard operations on the management thread pool.
        super(FingerprintAction.NAME, clusterService, transportService, actionFilters, indexNameExpressionResolver,
                FingerprintRequest::new, FingerprintRequest.ShardRequest::new, ThreadPool.Names.MANAGEMENT);
        this.searchHelper = new org.elasticsearch.search.SearchServiceInternals(searchService);
    }

    /**
     * Null slots are skipped and counted neither way, yet the total is the array length: five
     * slots with one failure and three answers report 5 total, 3 successful and 1 failed.
     */
    @Override
    protected FingerprintResponse newResponse(FingerprintRequest request,
            AtomicReferenceArray shardsResponses, ClusterState clusterState) {
        int successfulShards = 0;
        int failedShards = 0;
        List<FingerprintResponse.ShardResponse> shardResponses = new ArrayList<>();
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);
            if (shardResponse == null) {
                continue;
            }
            // Failures arrive as exceptions in the same array as answers, so the entry's type
            // decides which list it joins.
            if (shardResponse instanceof BroadcastShardOperationFailedException) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
            } else {
                successfulShards++;
                shardResponses.add((FingerprintResponse.ShardResponse) shardResponse);
            }
        }
        FingerprintResponse rsp = new FingerprintResponse(shardsResponses.length(), successfulShards, failedShards, shardFailures);
        rsp.addShardResponses(shardResponses);
        return rsp;
    }

    /**
     * Targets the search shards of the concrete indices, passing no routing and no preference.
     */
    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState,
            FingerprintRequest request, String[] concreteIndices) {
        return clusterService.operationRouting().searchShards(clusterState, concreteIndices, null, null);
    }

    /**
     * Builds one unscored Weight from the rewritten query and reuses it for every segment,
     * resetting the collector before each so values do not carry over. The map is keyed by segment
     * ordinal; a segment whose bulkScorer is null, as nothing there can match, gets no entry. Live
     * docs are passed so deleted documents are left out.
     */
    private SortedMap<Integer, Integer> computeSegmentFingerprints(SearchContext searchContext, ShardId shardId) throws IOException {
        Weight weight = searchContext.searcher().createWeight(searchContext.rewrittenQuery(),
              ScoreMode.COMPLETE_NO_SCORES, 1F);
        SortedMap<Integer, Integer> segmentsFingerprint = new TreeMap<>();
        SegmentFingerprintCollector collector = new SegmentFingerprintCollector(shardId);
        for (LeafReaderContext leafReaderContext : searchContext.searcher().getIndexReader().leaves()) {
            BulkScorer scorer = weight.bulkScorer(leafReaderContext);
            if (scorer != null) {
                int segmentId = leafReaderContext.ord;
                try {
                    collector.reset();
                    scorer.score(collector, leafReaderContext.reader().getLiveDocs());
                    segmentsFingerprint.put(segmentId, collector.getFingerprint());
                } catch (CollectionTerminatedException e) {
                    throw new ElasticsearchException("Failed to compute fingerprint of index {}", shardId.getIndexName());
                }
            }
        }
        return segmentsFingerprint;
    }

    /**
     * Seeds XxHash64 with the shard number and feeds one 4-byte value per segment in ordinal
     * order, then XORs the digest with the ShardId's hash. Each value is the Map.Entry hash, key
     * XOR value, so segment 1 with fingerprint 5 adds 1 ^ 5 = 4. The buffer can be reused because
     * each value overwrites all four bytes before update.
     */
    @VisibleForTesting
    static long computeFingerprint(ShardId shardId, SortedMap<Integer, Integer> segmentsFingerprint) {
        byte[] bytes = new byte[4];
        XxHash64 xxHash64 = new XxHash64(shardId.id());
        // The segmentsFingerprint maps are sorted by segment Id, then we guarantee the same order
        // between the different calls
        for (Map.Entry<Integer, Integer> segment : segmentsFingerprint.entrySet()) {
            ByteCodec.putInt(segment.hashCode(), bytes, 0);
            xxHash64.update(bytes);
        }
        return shardId.hashCode() ^ xxHash64.digest();
    }

    /**
     * The reader context is captured before the search context is closed so it can still be
     * released afterwards, and the nested finally closes and frees it even if closing the search
     * context throws. Types are passed as an empty array.
     */
    @Override
    protected FingerprintResponse.ShardResponse shardOperation(FingerprintRequest.ShardRequest shardRequest, Task task)
            throws IOException {
        SearchContext searchContext = createSearchContext(shardRequest.getContextId(), shardRequest.shardId(), shardRequest.indices(),
                Strings.EMPTY_ARRAY, shardRequest.getQuery(), (SearchShardTask) task);
        try {
            // Compute segment fingerprint
            SortedMap<Integer, Integer> shardFingerprint = computeSegmentFingerprints(searchContext, shardRequest.shardId());
            long shardFp = computeFingerprint(shardRequest.shardId(), shardFingerprint);
            return new FingerprintResponse.ShardResponse(shardRequest.shardId(), shardFp);
        } finally {
            ReaderContext readerContext = searchContext.readerContext();
            try {
                closeSearchContext(searchContext);
            } finally {
                if (shardRequest.getContextId() == null) {
                    // The contextId is not present, so the reader context was created for this
                    // request and has to be closed and freed here.
                    readerContext.close();
                    searchHelper.a_3().freeReaderContext(readerContext.id());
                }
            }
        }
    }

    /**
     * Picks the context id recorded for the node now holding this shard copy; without ContextIds
     * the shard request carries null.
     */
    @Override
    protected FingerprintRequest.ShardRequest newShardRequest(int numShards, ShardRouting shard, FingerprintRequest request) {
        ShardSearchContextId shardSearchContextId;
        if (request.getContextIds() != null) {
            shardSearchContextId = request.getContextIds().getContextId(shard.currentNodeId(), shard.shardId());
        } else {
            shardSearchContextId = null;
        }
        return new FingerprintRequest.ShardRequest(shard.shardId(), shardSearchContextId, request);
    }

    @Override
    protected FingerprintResponse.ShardResponse readShardResponse(StreamInput in) throws IOException {
        return new FingerprintResponse.ShardResponse(in);
    }

    /**
     * Both block checks use METADATA_READ, one for the whole cluster and one for the concrete
     * indices.
     */
    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, FingerprintRequest request) {
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, FingerprintRequest request, String[] concreteIndices) {
        return state.blocks().indicesBlockedException(ClusterBlockLevel.METADATA_READ, concreteIndices);
    }

    /**
     * Resolves the request's index expressions against the current cluster state to build the
     * alias filter, then makes a ShardSearchRequest stamped with the current time. With a context
     * id, that id is written into readerId; otherwise the ReaderContext returned for the shard
     * supplies the id. The query is then turned into a Lucene query and the context preprocessed;
     * if that fails, the search context is closed, along with a reader context opened here, and
     * the error is rethrown.
     */
    private SearchContext createSearchContext(ShardSearchContextId contextId, ShardId shardId, String[] indices,
            String[] types, QueryBuilder query, SearchShardTask task) {
        Set<String> resolvedIndices = indexNameExpressionResolver.resolveExpressions(clusterService.state(),
                indices);
        AliasFilter aliasFilter = searchHelper.a_3().buildAliasFilter(clusterService.state(),
                shardId.getIndexName(), resolvedIndices);
        ShardSearchRequest shardSearchRequest = new ShardSearchRequest(shardId, types,
                System.currentTimeMillis(), aliasFilter);
        SearchContext searchContext;
        if (contextId != null) {
            // Reuse the existing reader context
            ReflectionUtil.getAndSetObject(READER_ID_FIELD, shardSearchRequest, contextId);
            ReaderContext readerContext = searchHelper.a(contextId);
            searchContext = searchHelper.a(readerContext, shardSearchRequest, task, true);
        } else {
            ReaderContext readerContext = searchHelper.a(shardId);
            ReflectionUtil.getAndSetObject(READER_ID_FIELD, shardSearchRequest, readerContext.id());
            // The new reader context is closed and freed by the caller, or here if no search
            // context can be made over it
            try {
                searchContext = searchHelper.a(readerContext, shardSearchRequest, task, true);
            } catch (Throwable t) {
                readerContext.close();
                searchHelper.a_3().freeReaderContext(readerContext.id());
                throw t;
            }
        }
        try {
            // Parsing happens only once the context exists, so the query is resolved against this
            // shard's execution context.
            searchContext.parsedQuery(searchContext.getSearchExecutionContext().toQuery(query));
            searchContext.preProcess();
            return searchContext;    
        } catch (Throwable t) {
            ReaderContext readerContext = searchContext.readerContext();
            try {
                closeSearchContext(searchContext);
            } finally {
                // A reader context opened by this request is closed and freed too
                if (contextId == null) {
                    readerContext.close();
                    searchHelper.a_3().freeReaderContext(readerContext.id());
                }
            }
            throw t;
        }
    }

    /**
     * Tolerates null so both cleanup paths can call it unconditionally.
     */
    private void closeSearchContext(SearchContext searchContext) {
        if (searchContext != null) {
            searchContext.close();
        }
    }
}
