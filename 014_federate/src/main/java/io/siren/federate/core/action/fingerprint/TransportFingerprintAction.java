/*
 * Computes a fingerprint of the documents a query matches on each shard, broadcast over the search
 * shards of the concrete indices. For each shard it opens a search context. It uses an existing
 * reader when the shard request carries a context id, and otherwise a reader acquired for that
 * call. It then runs the query segment by segment through a FingerprintCollector and folds the
 * per-segment values into one long. newResponse merges the shard replies into success and failure
 * counts. Readers acquired for a single shard request are closed and freed on both the success and
 * failure paths. Readers named by a context id are left open.
 */
package io.siren.federate.core.action.fingerprint;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.fingerprint.FingerprintRequest.FingerprintShardRequest;
import io.siren.federate.core.action.fingerprint.FingerprintResponse.FingerprintShardResponse;
import io.siren.federate.core.task.search.collector.FingerprintCollector;
import io.siren.federate.core.util.ByteUtils;
import io.siren.federate.core.util.FieldAccessors;
import io.siren.federate.core.util.hash.XxHash64;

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
        FingerprintShardRequest, FingerprintShardResponse> {

    /**
     * Reflective handle on ShardSearchRequest's "readerId" field. createSearchContext sets it so
     * the shard request refers to the reader context it will search.
     */
    private static final Field READER_ID_FIELD = FieldAccessors.getField(ShardSearchRequest.class, "readerId");

    private final org.elasticsearch.search.SearchServiceInternals searchHelper;

    @Inject
    public TransportFingerprintAction(
            ClusterService clusterService,
            TransportService transportService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            SearchService searchService) {
        // The shard-level work runs on the MANAGEMENT thread pool named at the end of this call.
        super("indices:data/read/federate/fingerprint",
                clusterService,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                FingerprintRequest::new,
                FingerprintShardRequest::new,
                ThreadPool.Names.MANAGEMENT);

        this.searchHelper = new org.elasticsearch.search.SearchServiceInternals(searchService);
    }


    @Override
    protected FingerprintResponse newResponse(FingerprintRequest request,
                                                       AtomicReferenceArray shardsResponses,
                                                       ClusterState clusterState) {
        // Example: three slots holding one failure, one response and one null give total 3,
        // successful 1 and failed 1. The null slot counts toward the total but in neither bucket.
        int successfulShards = 0;
        int failedShards = 0;

        List<FingerprintShardResponse> shardResponses = new ArrayList<>();
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();

        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);
            if (shardResponse == null) {
                // skip shards without a response
            }
            else if (shardResponse instanceof BroadcastShardOperationFailedException) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
            }
            else {
                successfulShards++;
                shardResponses.add((FingerprintShardResponse) shardResponse);
            }
        }

        FingerprintResponse rsp = new FingerprintResponse(shardsResponses.length(),
                successfulShards, failedShards, shardFailures);
        rsp.setShardResponses(shardResponses);

        return rsp;
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState,
                                                             FingerprintRequest request,
                                                             String[] concreteIndices) {
        // No routing or preference is passed, so shard groups cover the whole of every concrete
        // index.
        return clusterService.operationRouting().searchShards(clusterState, concreteIndices, null, null);
    }

    /**
     * Builds one non-scoring weight for the rewritten query and reuses a single collector across
     * segments. The map is keyed by segment ordinal. Segments whose bulk scorer is null (no
     * document can match) are left out of the map.
     */
    private SortedMap<Integer, Integer> computeSegmentFingerprints(SearchContext searchContext, ShardId shardId) throws IOException {
        // Only which documents match matters, so scores are not computed and the boost is 1.
        final Weight weight = searchContext.searcher().createWeight(searchContext.rewrittenQuery(), ScoreMode.COMPLETE_NO_SCORES, 1);
        final SortedMap<Integer, Integer> segmentsFingerprint = new TreeMap<>();

        final FingerprintCollector collector = new FingerprintCollector(shardId);

        for (LeafReaderContext leafReaderContext : searchContext.searcher().getIndexReader().leaves()) {
            BulkScorer scorer = weight.bulkScorer(leafReaderContext);
            if (scorer != null) {
                final int segmentId = leafReaderContext.ord;

                try {
                    // The collector is reset before each segment so no value carries over from the
                    // previous one.
                    collector.reset();
                    // Passing the live docs makes deleted documents count as non-matching.
                    scorer.score(collector, leafReaderContext.reader().getLiveDocs());
                    segmentsFingerprint.put(segmentId, collector.getFingerprint());
                } catch (CollectionTerminatedException e) {
                    // A terminated collection would leave a segment only partly counted, so the
                    // whole fingerprint fails instead of storing that value.
                    throw new ElasticsearchException("Failed to compute fingerprint of index {}", shardId.getIndexName());
                }
            }
        }

        return segmentsFingerprint;
    }

    /**
     * Seeds XxHash64 with the shard number. The TreeMap gives ascending segment order, and for
     * each entry the hash takes 4 bytes of the entry's hashCode, which for Integer keys and values
     * is key XOR value. For example, segment 2 with fingerprint 7 contributes 2^7 = 5. An empty
     * map yields the digest of no input, still XORed with the shard hash.
     */
    @VisibleForTesting
    static long computeFingerprint(final ShardId shardId, SortedMap<Integer, Integer> segmentsFingerprint) {
        final byte[] buf = new byte[Integer.BYTES];
        final XxHash64 xxHash64 = new XxHash64(shardId.id());

        for (Map.Entry<Integer, Integer> segment : segmentsFingerprint.entrySet()) {
            // The single buffer is overwritten on each pass and fully consumed by update before
            // the next write.
            ByteUtils.writeInt(segment.hashCode(), buf, 0);
            xxHash64.update(buf);
        }

        // XORs in the ShardId's own hash on top of the shard number used as the seed.
        return shardId.hashCode() ^ xxHash64.digest();
    }

    @Override
    protected FingerprintShardResponse shardOperation(final FingerprintShardRequest shardRequest,
                                                           final Task task) throws IOException {
        // No types are given. A null context id makes createSearchContext acquire a reader just
        // for this call.
        final SearchContext searchContext = createSearchContext(shardRequest.getContextId(), shardRequest.shardId(), shardRequest.indices(), Strings.EMPTY_ARRAY, shardRequest.getQuery(), (SearchShardTask) task);

        try {
            final SortedMap<Integer, Integer> shardFingerprint = computeSegmentFingerprints(searchContext, shardRequest.shardId());
            final long shardFp = computeFingerprint(shardRequest.shardId(), shardFingerprint);

            return new FingerprintShardResponse(shardRequest.shardId(), shardFp);
        } finally {
            // The reader context is fetched before the search context is closed, because it is
            // still needed afterwards to free it.
            final ReaderContext readerContext = searchContext.readerContext();

            try {
                closeSearchContext(searchContext);
            } finally {
                // free the reader only if it was created for this request
                if(shardRequest.getContextId() == null) {
                    // Closes and then frees by id, the same cleanup createSearchContext does on
                    // its failure paths.
                    readerContext.close();
                    searchHelper.a_3().freeReaderContext(readerContext.id());
                }
            }
        }
    }

    @Override
    protected FingerprintShardRequest newShardRequest(int numShards, ShardRouting shard, FingerprintRequest request) {
        final ShardSearchContextId shardSearchContextId;

        if(request.getContextProvider() != null) {
            shardSearchContextId = request.getContextProvider().createContextId(shard.currentNodeId(), shard.shardId());
        } else {
            shardSearchContextId = null;
        }

        return new FingerprintShardRequest(shard.shardId(), shardSearchContextId, request);
    }

    @Override
    protected FingerprintShardResponse readShardResponse(StreamInput in) throws IOException {
        return new FingerprintShardResponse(in);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, FingerprintRequest request) {
        // Blocks are checked at METADATA_READ level: globally here, and per concrete index in
        // checkRequestBlock.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, FingerprintRequest request,
                                                    String[] concreteIndices) {
        return state.blocks().indicesBlockedException(ClusterBlockLevel.METADATA_READ, concreteIndices);
    }

    /**
     * On success the caller owns the returned context. It must close it and, when contextId is
     * null, also close and free its reader, as shardOperation does.
     */
    private SearchContext createSearchContext(ShardSearchContextId contextId,
                                              ShardId shardId,
                                              String[] indices,
                                              String[] types,
                                              QueryBuilder query,
                                              SearchShardTask task) {

        // Resolves the request's index expressions against the current cluster state, so the alias
        // filter is built from the names the caller used.
        Set<String> resolvedIndices = indexNameExpressionResolver.resolveExpressions(clusterService.state(), indices);

        AliasFilter aliasFilter = searchHelper.a_3().buildAliasFilter(clusterService.state(), shardId.getIndexName(), resolvedIndices);
        // The current time becomes the request's now-in-millis.
        ShardSearchRequest shardSearchRequest = new ShardSearchRequest(shardId, types, System.currentTimeMillis(), aliasFilter);

        SearchContext searchContext;

        if(contextId != null) {
            // Points the request at the existing reader before the search context is built on it.
            FieldAccessors.setField(READER_ID_FIELD, shardSearchRequest, contextId);

            ReaderContext readerContext = searchHelper.a(contextId);
            searchContext = searchHelper.a(readerContext, shardSearchRequest, task, true);
        }
        else {
            ReaderContext readerContext = searchHelper.a(shardId);
            // A newly acquired reader has its own id, and the request is pointed at it.
            FieldAccessors.setField(READER_ID_FIELD, shardSearchRequest, readerContext.id());

            try {
                searchContext = searchHelper.a(readerContext, shardSearchRequest, task, true);
            } catch(Throwable t) {
                readerContext.close();
                searchHelper.a_3().freeReaderContext(readerContext.id());
                throw t;
            }
        }

        try {
            // Parsing the query and preProcess happen after the context exists, so a failure in
            // either still reaches the cleanup below.
            searchContext.parsedQuery(searchContext.getSearchExecutionContext().toQuery(query));
            searchContext.preProcess();
            return searchContext;
        } catch(Throwable t) {
            final ReaderContext readerContext = searchContext.readerContext();
            try {
                closeSearchContext(searchContext);
            } finally {
                // free the reader only if it was created for this request
                if(contextId == null) {
                    readerContext.close();
                    searchHelper.a_3().freeReaderContext(readerContext.id());
                }
            }
            // The original throwable is rethrown only after the context and any reader created
            // here are released.
            throw t;
        }
    }

    private void closeSearchContext(SearchContext searchContext) {
        // The null check makes the call harmless for a context that was never built.
        if (searchContext != null) {
            searchContext.close();
        }
    }

}
