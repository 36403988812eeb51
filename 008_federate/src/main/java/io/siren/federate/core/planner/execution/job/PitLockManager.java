/*
 * Tracks a search lock and an index fingerprint for each index, and releases all locks at the end.
 * searchIndex starts, at most once per index, an asynchronous lock acquisition and a fingerprint
 * computation. For a point-in-time index that the local cluster does not report, it builds the
 * locks from the pit's context ids instead. Callers read the resulting futures through lockIndex,
 * pendingLocks and indexVersion. refreshAll closes the registry, chains a release onto each lock
 * future and clears both maps. searchIndex and refreshAll are synchronized on the instance, so
 * adding an index and closing the registry never interleave; jobId only tags log lines.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.util.ClusterIndexes;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public class PitLockManager implements IndexRegistry {

	private final ExecutorService executor;
	private final PlannerContext esContext;
	private final String preference;
	private final TimeValue keepAliveTime;
	private final String jobId;
	/**
	 * Set only by refreshAll, and read and written under the instance lock.
	 */
	private boolean closed = false;
	/**
	 * Keyed by the index name exactly as passed to searchIndex. Each value is the future for that
	 * index's locks.
	 */
	private final ConcurrentMap<String, CompletableFuture<SearchLocks>> lockFutures = new ConcurrentHashMap<>();
	/**
	 * Keyed the same way as lockFutures. Each value is the number returned by
	 * FingerprintResponse.computeFingerprint.
	 */
	private final ConcurrentMap<String, CompletableFuture<Long>> fingerprintFutures = new ConcurrentHashMap<>();
	private static final Logger LOG = LogManager.getLogger(PitLockManager.class);

	public PitLockManager(ExecutorService executor, PlannerContext esContext, String preference, String jobId) {
		this.executor = executor;
		this.esContext = esContext;
		this.preference = preference;
		this.jobId = jobId;
		// Uses the search keep-alive configured on the cluster.
		keepAliveTime = esContext.getClusterService().getClusterSettings().get(SearchService.DEFAULT_KEEPALIVE_SETTING);
	}

	@Override
	public synchronized void searchIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pitIdBuilder) {
		// After closing, new indices are ignored, so no lock is acquired that refreshAll would no
		// longer release.
		if (closed) {
			LOG.warn("[{}] Unable to add index {}: registry is closed", jobId, index);
			return;
		}
		// computeIfAbsent makes a repeated index a no-op: the options and pit builder of the first
		// call decide, and later calls change nothing.
		lockFutures.computeIfAbsent(index, k -> {
			if (pitIdBuilder == null) {
				return acquireLock(index, indicesOptions);
			} else {
				// An index the cluster reports is locked through a create-lock request, even under
				// a point in time.
				if (ClusterIndexes.hasIndex(esContext.getClusterService(), index)) {
					return acquireLock(index, indicesOptions);
				}
				// otherwise create search locks by reference on the pit
				SearchLocks locks = SearchLocks.forIndex(index, pitIdBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
				// No request is sent; the future is already complete.
				return CompletableFuture.completedFuture(locks);
			}
		});
		// A fingerprint is computed for every newly added index, whether or not a pit is used. A
		// failed fingerprint fails only that index's future.
		fingerprintFutures.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions));
	}

	@Override
	public String[] indices() {
		// Returns a snapshot of the current keys, which is empty after refreshAll.
		return this.lockFutures.keySet().toArray(new String[0]);
	}

	@Override
	public CompletableFuture<SearchLocks> lockIndex(String index) {
		// Returns null for an index never passed to searchIndex, or for any index once refreshAll
		// has cleared the map.
		return this.lockFutures.get(index);
	}

	@Override
	public Collection<CompletableFuture<SearchLocks>> pendingLocks() {
		// ConcurrentHashMap.values() is a live view, so it reflects later additions and becomes
		// empty after refreshAll.
		return lockFutures.values();
	}

	@Override
	public CompletableFuture<Long> indexVersion(String index) {
		return this.fingerprintFutures.get(index);
	}

	@Override
	public synchronized CompletableFuture<Void> refreshAll() {
		// An empty registry is not marked closed here, so indices can still be added after such a
		// call.
		if (lockFutures.size() == 0 || closed) {
			return CompletableFuture.completedFuture(null);
		}
		closed = true;
		// Each lock is released once its acquisition completes. A failed acquisition skips its
		// release and makes the combined future fail. Otherwise completion waits for the release
		// responses.
		final CompletableFuture<Void>[] unlocks = this.lockFutures.entrySet().stream()
				.map(entry -> entry.getValue().thenComposeAsync(cxtIds -> releaseLock(entry.getKey(), cxtIds), executor)).toArray(CompletableFuture[]::new);
		// Clearing is done after the releases are chained, because the array already holds them.
		// From here on, lockIndex and indexVersion return null.
		lockFutures.clear();
		fingerprintFutures.clear();
		return CompletableFuture.allOf(unlocks);
	}

	/**
	 * Builds a create-lock request for one index with this manager's preference and the cluster's
	 * search keep-alive. The future completes with the returned locks, or fails.
	 */
	private CompletableFuture<SearchLocks> acquireLock(String index, IndicesOptions indicesOptions) {
		CompletableFuture<SearchLocks> actionFuture = new CompletableFuture<>();
		CreateLockRequestBuilder createLockBuilder = new CreateLockRequestBuilder(esContext.getClient());
		createLockBuilder.setPreference(preference);
		createLockBuilder.setKeepAlive(keepAliveTime);
		createLockBuilder.setIndices(index).setIndicesOptions(indicesOptions);

		createLockBuilder.execute(new ActionListener<CreateLockResponse>() {

			@Override
			public void onResponse(CreateLockResponse createSearchLockResponse) {
				// On a partial response, the returned locks are released right away and the future
				// is failed. Each shard failure's cause is attached as a suppressed exception, and
				// the release future is not awaited.
				if (createSearchLockResponse.getFailedShards() > 0) {
					PlannerException plannerException = new PlannerException("Unable to acquire a search lock on indices {}", index);
					try {
						releaseLock(index, createSearchLockResponse.getSearchLocks());
						Arrays.stream(createSearchLockResponse.getShardFailures()).forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
					} finally {
						// forward the error
						actionFuture.completeExceptionally(plannerException);
					}
				} else {
					actionFuture.complete(createSearchLockResponse.getSearchLocks());
				}
			}

			@Override
			public void onFailure(Exception e) {
				// Transport failures are passed to the future unchanged.
				actionFuture.completeExceptionally(e);
			}
		});
		return actionFuture;
	}

	/**
	 * The returned future completes normally in every case, since failures are only logged. As a
	 * result, refreshAll's combined result depends only on the acquisitions.
	 */
	private CompletableFuture<Void> releaseLock(String index, SearchLocks contextIds) {
		CompletableFuture<Void> actionFuture = new CompletableFuture<>();
		// Locks already marked as released complete immediately, without sending a request.
		if (contextIds.isReleased()) {
			// trying to release an already released lock
			actionFuture.complete(null);
			return actionFuture;
		}
		ReleaseLockRequestBuilder releaseLockBuilder = new ReleaseLockRequestBuilder(esContext.getClient(), contextIds);

		releaseLockBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));

		releaseLockBuilder.execute(new ActionListener<ReleaseLockResponse>() {

			@Override
			public void onResponse(ReleaseLockResponse releaseSearchLockResponse) {
				try {
					// Closing comes first, and the finally block guarantees completion even if
					// close or logging throws.
					contextIds.close();
					if (LOG.isWarnEnabled() && releaseSearchLockResponse.getFailedShards() > 0) {
						for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
							LOG.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s", jobId, index, failedNodeException.nodeId()),
									failedNodeException);
						}
					}
				} finally {
					actionFuture.complete(null);
				}
			}

			@Override
			public void onFailure(Exception e) {
				try {
					contextIds.close();
					LOG.warn(() -> String.format("[%s] Unable to fully release the search lock for index %s", jobId, index), e);
				} finally {
					actionFuture.complete(null);
				}
			}
		});
		return actionFuture;
	}

	/**
	 * The future completes with the response's computed fingerprint. A request failure is logged
	 * and then fails the future.
	 */
	private CompletableFuture<Long> computeFingerprint(String index, IndicesOptions indicesOptions) {
		CompletableFuture<Long> actionFuture = new CompletableFuture<>();
		FingerprintRequestBuilder builder = new FingerprintRequestBuilder(esContext.getClient());
		builder.setIndices(index);
		builder.setIndicesOptions(indicesOptions);

		// The match-all query means the query filters out no document of the index.
		builder.withQuery(new MatchAllQueryBuilder());
		builder.execute(new ActionListener<FingerprintResponse>() {

			@Override
			public void onResponse(FingerprintResponse response) {
				actionFuture.complete(response.computeFingerprint());
			}

			@Override
			public void onFailure(Exception e) {
				try {
					LOG.warn(() -> String.format("[%s] Unable to fully compute fingerprint for index %s", jobId, index), e);
				} finally {
					actionFuture.completeExceptionally(e);
				}
			}
		});
		return actionFuture;
	}

}
