/*
 * Runs a fingerprint broadcast: on each shard it runs the request's query over the shard's reader,
 * records a count per matching segment and hashes those counts into one long, which
 * FingerprintResponse then combines. newShardRequest takes the shard's context id from the
 * request's SearchLock when one is given. shardOperation builds a search context either on that
 * existing reader context or on a new one that it must free itself. On the shard,
 * createSearchContext, computeSegmentFingerprints and computeFingerprint run in that order.
 * Cleanup closes the search context first and then closes and frees the reader only if it was
 * opened here. Shard work runs on the management thread pool and needs metadata-read access.
 */
package io.siren.federate.core.action.fingerprint;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.search.routing.GroupShardsResolver;
import io.siren.federate.core.support.ByteArrayCodecs;
import io.siren.federate.core.support.ReflectionUtils;
import io.siren.federate.core.support.hash.XxHash64;
import io.siren.federate.core.task.collect.ShardDocCollector;
import io.siren.federate.core.common.broadcast.FederateBroadcastAction;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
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
import org.elasticsearch.transport.TransportService;

public class TransportFingerprintAction
		extends FederateBroadcastAction<FingerprintRequest, FingerprintResponse, FingerprintRequest.FingerprintShardRequest, FingerprintResponse.FingerprintShardResponse> {
	/**
	 * Reflective handle on ShardSearchRequest's readerId field. The constructor used in
	 * createSearchContext takes no reader id, so the id is written through this field.
	 */
	private static final Field READER_ID_FIELD =
			ReflectionUtils.getField(ShardSearchRequest.class, "readerId");

	/**
	 * Finds existing reader contexts by id, creates new ones and builds search contexts; it also
	 * exposes the SearchService used to free readers.
	 */
	private final ReaderContextLookup searchContextProvider;

	@Inject
	public TransportFingerprintAction(ClusterService clusterService, TransportService transportService,
			ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
			SearchService searchService) {
		// The top-level request reader throws if it is ever invoked, so only shard requests can
		// travel between nodes.
		super(FingerprintAction.ACTION_NAME, clusterService, transportService, actionFilters,
				indexNameExpressionResolver, FingerprintRequest::new,
				FingerprintRequest.FingerprintShardRequest::new,
				transportService.getThreadPool().executor("management"), ClusterBlockLevel.METADATA_READ);
		searchContextProvider = new ReaderContextLookup(searchService);
	}

	@Override
	protected FingerprintResponse buildResponse(
			List<FingerprintResponse.FingerprintShardResponse> shardResponses, int totalShards, int successfulShards, int failedShards,
			int skippedShards, List<DefaultShardOperationFailedException> shardFailures) {
		final FingerprintResponse rsp =
				new FingerprintResponse(totalShards, successfulShards, failedShards, skippedShards, shardFailures);
		// Attaches the successful shard results so that computeFingerprint can combine them.
		rsp.addShardResponses(shardResponses);
		return rsp;
	}

	@Override
	protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState,
			FingerprintRequest request, String[] concreteIndices) {
		// Shard grouping is delegated to GroupShardsResolver; the request itself is not consulted.
		return GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, null);
	}

	/**
	 * Maps each segment's leaf ordinal to the collector's count after scoring that segment's live
	 * documents. The weight is built once without scores and reused for every leaf. A null bulk
	 * scorer means the segment cannot match, and that segment is left out of the map rather than
	 * recorded as zero. The TreeMap keeps ordinals ascending, which gives computeFingerprint a
	 * stable order.
	 */
	private SortedMap<Integer, Integer> computeSegmentFingerprints(SearchContext searchContext,
			ShardId shardId) throws IOException {
		final Weight weight = searchContext.searcher().createWeight(
				searchContext.rewrittenQuery(), ScoreMode.COMPLETE_NO_SCORES, 1.0f);
		final SortedMap<Integer, Integer> segmentsFingerprint = new TreeMap<>();
		final ShardDocCollector collector = new ShardDocCollector(shardId);
		for (final LeafReaderContext leafReaderContext : searchContext.searcher().getIndexReader().leaves()) {
			BulkScorer scorer = weight.bulkScorer(leafReaderContext);
			if (scorer != null) {
				final int segmentId = leafReaderContext.ord;
				try {
					// One collector is shared by all segments, so it is reset first to keep each
					// count per segment.
					collector.reset();
					// Passing the live docs makes scoring skip deleted documents.
					scorer.score(collector, leafReaderContext.reader().getLiveDocs());
					segmentsFingerprint.put(segmentId, collector.getCount());
				} catch (final CollectionTerminatedException ex) {
					throw new ElasticsearchException("Failed to compute fingerprint of index {}",
							shardId.getIndexName());
				}
			}
		}
		return segmentsFingerprint;
	}

	/**
	 * Feeds the entries in ascending ordinal order into an XxHash64 seeded with the shard number,
	 * then XORs the digest with the ShardId hash. Each entry contributes only Map.Entry.hashCode,
	 * which is key XOR value written as 4 bytes; for example, segment 2 with count 5 contributes
	 * 2^5 = 7. An empty map yields the seeded empty digest XOR the ShardId hash.
	 */
	@VisibleForTesting
	static long computeFingerprint(ShardId shardId,
			SortedMap<Integer, Integer> segmentsFingerprint) {
		// One 4-byte buffer is reused and fully overwritten before each update.
		final byte[] bytes = new byte[Integer.BYTES];
		final XxHash64 xxHash64 = new XxHash64(shardId.id());
		for (Map.Entry<Integer, Integer> segment : segmentsFingerprint.entrySet()) {
			ByteArrayCodecs.putInt(segment.hashCode(), bytes, 0);
			xxHash64.update(bytes);
		}
		return shardId.hashCode() ^ xxHash64.digest();
	}

	@Override
	protected FingerprintResponse.FingerprintShardResponse shardOperation(
			FingerprintRequest.FingerprintShardRequest shardRequest, Task task)
			throws IOException {
		// Created outside the try because createSearchContext releases its own resources when it
		// fails.
		final SearchContext searchContext = createSearchContext(shardRequest.getContextId(),
				shardRequest.shardId(), shardRequest.indices(), shardRequest.getQuery(),
				(SearchShardTask) task);
		try {
			final SortedMap<Integer, Integer> shardFingerprint = computeSegmentFingerprints(searchContext,
					shardRequest.shardId());
			final long shardFp = computeFingerprint(shardRequest.shardId(), shardFingerprint);
			return new FingerprintResponse.FingerprintShardResponse(shardRequest.shardId(), shardFp);
		} finally {
			// The reader context is read before the search context is closed, so it can still be
			// released afterwards.
			final ReaderContext readerContext = searchContext.readerContext();
			try {
				closeSearchContext(searchContext);
			} finally {
				// without a given context id the reader context was created here, so release it
				if (shardRequest.getContextId() == null) {
					readerContext.close();
					searchContextProvider.getSearchService().freeReaderContext(readerContext.id());
				}
			}
		}
	}

	@Override
	protected FingerprintRequest.FingerprintShardRequest newShardRequest(int numShards, ShardRouting shard,
			FingerprintRequest request) {
		final ShardSearchContextId shardSearchContextId;
		// With a SearchLock, the shard reuses the reader context held for its current node and
		// shard id; otherwise the shard request carries null.
		if (request.getContextIds() != null) {
			shardSearchContextId = request.getContextIds().contextIdFor(shard.currentNodeId(), shard.shardId());
		} else {
			shardSearchContextId = null;
		}
		return new FingerprintRequest.FingerprintShardRequest(shard.shardId(), shardSearchContextId,
				request);
	}

	@Override
	protected FingerprintResponse.FingerprintShardResponse readShardResponse(StreamInput in) throws IOException {
		return new FingerprintResponse.FingerprintShardResponse(in);
	}

	private SearchContext createSearchContext(ShardSearchContextId contextId, ShardId shardId,
			String[] indices, QueryBuilder query, SearchShardTask task) {
		// Resolves the original index expressions against the current cluster state, so the alias
		// filter for this shard's index follows how the request named it.
		final Set<String> resolvedIndices = indexNameExpressionResolver
				.resolveExpressions(clusterService.state(), indices);
		final AliasFilter aliasFilter = searchContextProvider.getSearchService()
				.buildAliasFilter(clusterService.state(), shardId.getIndexName(), resolvedIndices);
		final ShardSearchRequest shardSearchRequest =
				new ShardSearchRequest(shardId, System.currentTimeMillis(), aliasFilter);
		final SearchContext searchContext;
		if (contextId != null) {
			// Writing the given id into the request binds the new search context to the reader
			// context held by the SearchLock.
			ReflectionUtils.getAndSetObject(READER_ID_FIELD, shardSearchRequest, contextId);
			final ReaderContext readerContext = searchContextProvider.getReaderContext(contextId);
			searchContext =
					searchContextProvider.createSearchContext(readerContext, shardSearchRequest, task, true);
		} else {
			final ReaderContext readerContext = searchContextProvider.createReaderContext(shardId,
					clusterService.getClusterSettings().get(SearchService.DEFAULT_KEEPALIVE_SETTING));
			// The newly created reader context's id is written into the request. shardOperation
			// closes and frees it afterwards, or this does if the search context cannot be made.
			try {
				ReflectionUtils.getAndSetObject(READER_ID_FIELD, shardSearchRequest, readerContext.id());
				searchContext =
						searchContextProvider.createSearchContext(readerContext, shardSearchRequest, task, true);
			} catch (Throwable t) {
				readerContext.close();
				searchContextProvider.getSearchService().freeReaderContext(readerContext.id());
				throw t;
			}
		}
		try {
			// computeSegmentFingerprints later reads rewrittenQuery(), so parsing and preProcess
			// must both complete before the context is returned.
			searchContext.parsedQuery(searchContext.getSearchExecutionContext().toQuery(query));
			searchContext.preProcess();
			return searchContext;
		} catch (Throwable t) {
			// When this throws, the caller never receives a context, so the cleanup from
			// shardOperation is repeated here before rethrowing.
			final ReaderContext readerContext = searchContext.readerContext();
			try {
				closeSearchContext(searchContext);
			} finally {
				// without a given context id the reader context was created here, so release it
				if (contextId == null) {
					readerContext.close();
					searchContextProvider.getSearchService().freeReaderContext(readerContext.id());
				}
			}
			throw t;
		}
	}

	/**
	 * Tolerates null and otherwise closes the search context.
	 */
	private void closeSearchContext(SearchContext searchContext) {
		if (searchContext != null) {
			searchContext.close();
		}
	}
}
