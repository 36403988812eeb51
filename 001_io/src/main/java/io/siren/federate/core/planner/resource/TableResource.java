/*
 * Tracks, for one index used by a job, two asynchronous results: the search locks held on the
 * index and a fingerprint of its contents. Both futures are started in the constructor by
 * functions the caller supplies. Those functions receive this object, so they can call
 * acquireSearchLocks and computeFingerprint. releaseLocksAsync waits for the lock future and then
 * releases the locks on the given executor. A lock acquisition with any failed shard releases
 * whatever was acquired and fails the future instead.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.lock.Resource;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.Strings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;

/**
 * This class holds the various resources associated with an index in the job
 * such as the locks allocated and computed fingerprint.
 *
 */
public class TableResource extends Resource {

	private static final Logger logger = LogManager.getLogger(TableResource.class);

	private final String indexName;

	/**
	 * Completes with the acquired locks, or exceptionally if acquisition failed. releaseLocksAsync
	 * chains on this future.
	 */
	private final CompletableFuture<SearchLocks> searchLocks;

	private final CompletableFuture<Long> fingerprint;

	public TableResource(String indexName, Function<TableResource, CompletableFuture<SearchLocks>> lockFn,
			Function<TableResource, CompletableFuture<Long>> fingerprintFn) {
		super(indexName);
		this.indexName = indexName;
		// The functions run while construction is still under way. Inside lockFn both futures are
		// still null, and inside fingerprintFn only the fingerprint is null. Only getIndexName is
		// reliable there.
		searchLocks = lockFn.apply(this);
		fingerprint = fingerprintFn.apply(this);
	}

	public String getIndexName() {
		return indexName;
	}

	public CompletableFuture<SearchLocks> getSearchLocks() {
		return searchLocks;
	}

	public CompletableFuture<Long> getFingerprint() {
		return fingerprint;
	}

	@Override
	public boolean equals(Object obj) {
		// The futures are ignored, so two resources for the same index are equal whatever their
		// lock or fingerprint state.
		return super.equals(obj) && obj instanceof TableResource
				&& Objects.equals(indexName, ((TableResource) obj).indexName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), indexName);
	}

	public CompletableFuture<Void> releaseLocksAsync(Client client, String jobId, ExecutorService executorService,
			ClusterService clusterService) {
		// If the lock future failed, no release runs and the returned future fails too. The
		// returned future completes once the release request has been issued, because the future
		// from releaseSearchLocks is not chained.
		return searchLocks.thenAcceptAsync(cxtIds -> releaseSearchLocks(client, jobId, cxtIds, clusterService),
				executorService);
	}

	public CompletableFuture<SearchLocks> acquireSearchLocks(ElasticsearchClient client, String jobId,
			String preference, TimeValue keepAlive, IndicesOptions indicesOptions, ClusterService clusterService) {
		CompletableFuture<SearchLocks> actionFuture = new CompletableFuture<SearchLocks>();
		final CreateLockRequestBuilder createLockBuilder = new CreateLockRequestBuilder(client);
		createLockBuilder.setPreference(preference).setKeepAlive(keepAlive).setIndices(indexName)
				.setIndicesOptions(indicesOptions);
		createLockBuilder.execute(new ActionListener<CreateLockResponse>() {
			@Override
			public void onResponse(CreateLockResponse createSearchLockResponse) {
				// A single failed shard fails the whole acquisition. For example, with 5 shards
				// and 1 failure, the 4 acquired locks are released and the future fails.
				if (createSearchLockResponse.getFailedShards() > 0) {
					PlannerException plannerException = new PlannerException(
							"Unable to acquire a search lock on indices {}", indexName);
					try {
						// Releasing the locks from the successful shards keeps them from staying
						// held until the keep-alive expires. Each shard failure's cause is
						// attached as a suppressed exception for diagnosis.
						releaseSearchLocks(client, jobId, createSearchLockResponse.getSearchLocks(), clusterService);
						Arrays.stream(createSearchLockResponse.getShardFailures())
								.forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
					} finally {
						// Running in finally means the future is failed even if the release or the
						// collection of causes throws.
						actionFuture.completeExceptionally(plannerException);
					}
				} else {
					actionFuture.complete(createSearchLockResponse.getSearchLocks());
				}
			}

			@Override
			public void onFailure(Exception e) {
				actionFuture.completeExceptionally(e);
			}

		});
		return actionFuture;
	}

	public CompletableFuture<Long> computeFingerprint(ElasticsearchClient client, String jobId,
			IndicesOptions indicesOptions) {
		CompletableFuture<Long> actionFuture = new CompletableFuture<>();
		FingerprintRequestBuilder builder = new FingerprintRequestBuilder(client);
		builder.setIndices(indexName);
		builder.setIndicesOptions(indicesOptions);
		// The match-all query makes the fingerprint cover every document in the index.
		builder.withQuery(new MatchAllQueryBuilder());

		builder.execute(new ActionListener<FingerprintResponse>() {
			@Override
			public void onResponse(FingerprintResponse fingerprintResponse) {
				actionFuture.complete(fingerprintResponse.computeFingerprint());
			}

			@Override
			public void onFailure(Exception e) {
				// The index is logged along with the job id. The finally block then guarantees the
				// future fails even if logging throws.
				try {
					logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully compute fingerprint for index %s",
							jobId, indexName), e);
				} finally {
					actionFuture.completeExceptionally(e);
				}
			}

		});
		return actionFuture;
	}

	private CompletableFuture<Void> releaseSearchLocks(ElasticsearchClient client, String jobId,
			SearchLocks searchLocks, ClusterService clusterService) {
		CompletableFuture<Void> actionFuture = new CompletableFuture<>();
		// An empty lock set needs no request, so the future completes at once.
		if (searchLocks.isEmpty()) {
			actionFuture.complete(null);
			return actionFuture;
		}
		ReleaseLockRequestBuilder releaseLockBuilder = new ReleaseLockRequestBuilder(client, searchLocks);
		releaseLockBuilder.setTimeout(FederateActionSettings.getTimeout(clusterService));
		releaseLockBuilder.execute(new ActionListener<ReleaseLockResponse>() {
			@Override
			public void onResponse(ReleaseLockResponse releaseSearchLockResponse) {
				try {
					// The locks are closed locally whether or not every node released them. Node
					// failures are only logged.
					searchLocks.close();
					if (logger.isWarnEnabled() && releaseSearchLockResponse.hasFailures()) {
						for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
							logger.warn(
									String.format("[%s] Unable to fully release the search lock for index %s on node %s",
											jobId, Strings.arrayToCommaDelimitedString(searchLocks.indices()),
											failedNodeException.nodeId()),
									failedNodeException);
						}
					}
				} finally {
					// The future always completes normally, on success or failure, so callers
					// waiting on the release are never failed by it.
					actionFuture.complete(null);
				}
			}

			@Override
			public void onFailure(Exception e) {
				try {
					// Even when the whole request fails, the locks are closed locally and the
					// failure is only logged.
					searchLocks.close();
					logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully release the search lock for index %s",
							jobId, Strings.arrayToCommaDelimitedString(searchLocks.indices())), e);
				} finally {
					actionFuture.complete(null);
				}
			}
		});
		return actionFuture;
	}

}
