/*
 * Tracks, per index, a future of search context ids and a future fingerprint for one job. addIndex
 * fills both maps once per index name. A lock is requested through the create-search-lock action
 * unless a point in time is given and the index is not excluded; in that case the pit's context
 * ids are reused without a request. The fingerprint comes from a match-all fingerprint request.
 * releaseAll marks the registry closed, chains a release after each lock future on the executor,
 * clears both maps and returns a future joining all releases; after that, addIndex only logs a
 * warning.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.ContextIds;
import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.codec.IndexUtils;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * Manages search locks and fingerprints for a job.
 * <p>
 * A search lock is acquired for each index added to the registry, unless a point in time
 * already provides the search context ids for that index.
 * Once the registry is released, no more indices can be added.
 */
public class SearchLockManager implements SearchLockRegistry {
    private final ExecutorService executor;
    private final PlannerContext esContext;
    private final String preference;
    private final TimeValue keepAlive;
    private final String jobId;
    private boolean closed = false;
    /**
     * computeIfAbsent sends at most one lock request and one fingerprint request per index name,
     * even with concurrent addIndex calls; lookups for an index never added return null.
     */
    private final ConcurrentMap<String, CompletableFuture<ContextIds>> searchLocks = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, CompletableFuture<Long>> fingerprints = new ConcurrentHashMap<>();

    private static final Logger logger = LogManager.getLogger(SearchLockManager.class);

    /**
     * Creates a new SearchLockManager.
     *
     * @param executorService  The executor
     * @param esContext        The context
     * @param preference       The preference to use when acquiring the search locks
     * @param jobId            The id of the job
     */
    public SearchLockManager(ExecutorService executorService,
                             PlannerContext esContext, String preference, String jobId) {
        this.executor = executorService;
        this.esContext = esContext;
        this.preference = preference;
        this.jobId = jobId;
        // The keep alive is the search keep-alive setting's default, read against empty settings,
        // so cluster settings do not change it.
        this.keepAlive = SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY);
    }

    @Override
    public void addIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pointInTimeBuilder) {
        // Adding after releaseAll is ignored with a warning instead of opening locks that nothing
        // would release.
        if (closed) {
            logger.warn("[{}] Unable to add index {}: registry is closed", jobId, index);
            return;
        }
        searchLocks.computeIfAbsent(index, key -> {
            // With no pit, a fresh lock is requested; with a pit, excluded indices still get their
            // own lock, and others get an already-completed future built from the index and the
            // pit's search context id.
            if (pointInTimeBuilder == null) {
                return acquireLock(index, indicesOptions);
            }
            if (IndexUtils.isExcludedIndex(esContext.getClusterService(), index)) {
                return acquireLock(index, indicesOptions);
            }
            ContextIds locks = ContextIds.fromIndex(index,
                    pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
            return CompletableFuture.completedFuture(locks);
        });
        // The fingerprint is requested even when the lock came from a pit, and its failure affects
        // only its own future.
        fingerprints.computeIfAbsent(index, key -> computeFingerprint(index, indicesOptions));
    }

    @Override
    public String[] getIndexNames() {
        // The order is the map's iteration order, not the order indices were added.
        return searchLocks.keySet().toArray(new String[0]);
    }

    /**
     * Gets the context ids stored for the index.
     */
    @Override
    public CompletableFuture<ContextIds> getLocks(String index) {
        return searchLocks.get(index);
    }

    @Override
    public Collection<CompletableFuture<ContextIds>> getAllLocks() {
        return searchLocks.values();
    }

    @Override
    public CompletableFuture<Long> getFingerprint(String index) {
        return fingerprints.get(index);
    }

    @Override
    public CompletableFuture<Void> releaseAll() {
        // An empty registry is left open, so indices can still be added later; an already closed
        // one is not released twice.
        if (searchLocks.size() == 0 || closed) {
            return CompletableFuture.completedFuture(null);
        }
        closed = true;
        // Each release waits for its lock future; if that future failed, the release is skipped
        // and the combined future completes exceptionally.
        CompletableFuture<Void>[] unlocks = searchLocks.entrySet().stream()
                .map(entry -> entry.getValue()
                        .thenComposeAsync(cxtIds -> releaseLock(entry.getKey(), cxtIds), executor)
        ).toArray(CompletableFuture[]::new);
        // Both maps are cleared right after the releases are chained, without waiting for them, so
        // the getters return null from here on.
        searchLocks.clear();
        fingerprints.clear();
        return CompletableFuture.allOf(unlocks);
    }

    private CompletableFuture<ContextIds> acquireLock(String index, IndicesOptions indicesOptions) {
        CompletableFuture<ContextIds> actionFuture = new CompletableFuture<ContextIds>();
        var createLockBuilder = new CreateSearchLockRequestBuilder(esContext.getClient(), CreateSearchLockAction.INSTANCE)
                .setPreference(preference)
                .setKeepAlive(keepAlive)
                .setIndices(index);
        createLockBuilder.setIndicesOptions(indicesOptions);
        createLockBuilder.execute(new ActionListener<CreateSearchLockResponse>() {
            @Override
            public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
                // Any failed shard fails the whole lock. For example, with five shards and one
                // failure, the four opened contexts are released without waiting and the one shard
                // cause is added as suppressed. The future fails in finally, so it completes even
                // if the release throws.
                if (createSearchLockResponse.getFailedShards() > 0) {
                    var plannerException = new PlannerException("Unable to acquire a search lock on indices {}",
                            index);
                    try {
                        releaseLock(index, createSearchLockResponse.getContextIds());
                        Arrays.stream(createSearchLockResponse.getShardFailures())
                                .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                    } finally {
                        actionFuture.completeExceptionally(plannerException);
                    }
                } else {
                    actionFuture.complete(createSearchLockResponse.getContextIds());
                }
            }

            @Override
            public void onFailure(Exception e) {
                actionFuture.completeExceptionally(e);
            }
        });
        return actionFuture;
    }

    private CompletableFuture<Void> releaseLock(String index, ContextIds contextIds) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<Void>();
        // Pit-derived or partial locks may be empty; then no request is sent and the future
        // completes at once.
        if (contextIds.isEmpty()) {
            // no context-id to release
            actionFuture.complete(null);
            return actionFuture;
        }
        var releaseLockBuilder = new ReleaseSearchLockRequestBuilder(esContext.getClient(),
                ReleaseSearchLockAction.INSTANCE, contextIds);
        // As in the failure path, the future always completes with null, so a release problem is
        // logged with the job id and index but never fails releaseAll.
        releaseLockBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    contextIds.close();
                    if (logger.isWarnEnabled()
                            && releaseSearchLockResponse.getFailureCount() > 0) {
                        for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            logger.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s",
                                            jobId, index, failedNodeException.nodeId()),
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
                    logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully release the search lock for index %s",
                            jobId, index), e);
                } finally {
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }

    private CompletableFuture<Long> computeFingerprint(String index, IndicesOptions indicesOptions) {
        var actionFuture = new CompletableFuture<Long>();
        var builder = new FingerprintRequestBuilder(esContext.getClient(), FingerprintAction.INSTANCE);
        builder.setIndices(index);
        builder.setIndicesOptions(indicesOptions);
        builder.setQuery(new MatchAllQueryBuilder());
        builder.execute(new ActionListener<FingerprintResponse>() {
            @Override
            public void onResponse(FingerprintResponse response) {
                // The fingerprint value is derived by the response object itself.
                actionFuture.complete(response.computeFingerprint());
            }

            @Override
            public void onFailure(Exception e) {
                // Unlike lock release, a fingerprint failure is logged and also propagated to
                // callers of getFingerprint.
                try {
                    logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully compute fingerprint for index %s",
                            jobId, index), e);
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }
        });
        return actionFuture;
    }
}
