/*
 * Keeps one search lock, a set of search context ids, and one fingerprint per index, each as a
 * future created on first acquire and reused by later acquires of the same index. A lock comes
 * either from the index's point-in-time id or, with no point in time or a closed index, from a
 * create-search-lock request kept alive for the default search keep-alive. Callers read locks and
 * fingerprints by index, then call release for one index or releaseAll, which works once and
 * clears both maps. Failures of the release requests themselves are only logged.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.codec.OperationTiming;
import io.siren.federate.core.codec.IndexUtils;
import io.siren.federate.core.action.search.lock.ContextIds;
import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;

import java.util.Arrays;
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
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * This class creates or reuse a search context for an index and keep it open
 * until it's explicitly released.
 */
public class SearchLockManager implements SearchLockTracker {
    private final ExecutorService executor;
    private final PlannerContext esContext;
    /**
     * Sent as the preference of every create-search-lock request.
     */
    private final String preference;
    private final TimeValue keepAlive;
    private final String jobId;

    /**
     * Set by the first releaseAll that finds locks; later releaseAll calls return a completed
     * future without doing anything.
     */
    private boolean released = false;
    /**
     * Keyed by index name; computeIfAbsent in acquire keeps at most one lock future per index
     * until it is removed.
     */
    private final ConcurrentMap<String, CompletableFuture<ContextIds>> searchLocks = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, CompletableFuture<Long>> fingerprints = new ConcurrentHashMap<>();

    private final static Logger logger = LogManager.getLogger(SearchLockManager.class);

    public SearchLockManager(ExecutorService executorService,
                             PlannerContext esContext,
                             String preference,
                             String jobId) {
        this.executor = executorService;
        this.esContext = esContext;
        this.preference = preference;
        this.jobId = jobId;
        // The keep-alive is the default value of the search service's keep-alive setting, not a
        // value read from node settings.
        this.keepAlive = SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY);
    }

    @Override
    public void acquire(final String index,
                        final IndicesOptions indicesOptions,
                        final PointInTimeBuilder pointInTimeBuilder,
                        final OperationTiming timeReport) {
        // Through computeIfAbsent, a repeated acquire for the same index sends no new requests and
        // does not stop timeReport again.
        searchLocks.computeIfAbsent(index, k -> {
            if (pointInTimeBuilder == null) {
                return createSearchLock(index, indicesOptions, timeReport);
            }
            // A closed index gets a freshly created lock even when a point in time is given.
            if (IndexUtils.isClosed(esContext.getClusterService(), index)) {
                return createSearchLock(index, indicesOptions, timeReport);
            }
            // With a point in time on an open index no request is sent: the point-in-time's
            // context id is decoded with the named writeable registry and wrapped as an already
            // completed lock.
            ContextIds locks = ContextIds.of(index,
                    pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
            timeReport.stop();
            return CompletableFuture.completedFuture(locks);
        });
        // The fingerprint is computed at most once per index, alongside the lock, and each
        // computation also stops timeReport.
        fingerprints.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions, timeReport));
    }

    @Override
    public String[] getIndices() {
        return searchLocks.keySet().toArray(new String[0]);
    }

    @Override
    public CompletableFuture<ContextIds> getSearchLock(String index) {
        // Returns null for an index that was never acquired or was already released.
        return searchLocks.get(index);
    }

    @Override
    public CompletableFuture<Long> getFingerprint(String index) {
        return fingerprints.get(index);
    }

    private CompletableFuture<ContextIds> createSearchLock(final String index,
                                                           final IndicesOptions indicesOptions,
                                                           final OperationTiming timeReport) {
        CompletableFuture<ContextIds> actionFuture = new CompletableFuture<>();
        CreateSearchLockRequestBuilder createLockBuilder = new CreateSearchLockRequestBuilder(esContext.getClient(),
                CreateSearchLockAction.INSTANCE)
                .setPreference(preference)
                .setKeepAlive(keepAlive)
                .setIndices(new String[]{index})
                .setIndicesOptions(indicesOptions);
        createLockBuilder.execute(new ActionListener<CreateSearchLockResponse>() {
            @Override
            public void onFailure(Exception e) {
                timeReport.stop();
                actionFuture.completeExceptionally(e);
            }

            @Override
            public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
                timeReport.stop();
                // Any failed shard fails the whole lock: contexts opened on the other shards are
                // released, each shard failure cause is attached as suppressed, and the finally
                // block fails the future even if that cleanup throws.
                if (createSearchLockResponse.getFailedShards() > 0) {
                    PlannerException plannerException = new PlannerException(
                            "Unable to acquire a search lock on indices {}", index);
                    try {
                        // let's release the locks obtained on other shards
                        releaseSearchLock(createSearchLockResponse.getContextIds());
                        Arrays.stream(createSearchLockResponse.getShardFailures())
                            .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                    } finally {
                        actionFuture.completeExceptionally(plannerException);
                    }
                    return;
                }
                actionFuture.complete(createSearchLockResponse.getContextIds());
            }
        });
        return actionFuture;
    }


    @Override
    public CompletableFuture<Void> release(final String index) {
        // Removing first means later getSearchLock calls return null; the index's fingerprint
        // entry is left in place.
        CompletableFuture<ContextIds> searchLocksFuture = searchLocks.remove(index);
        if (searchLocksFuture == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The release runs after the lock future completes; if acquiring the lock failed, the
        // returned future fails with that error and nothing is released.
        return searchLocksFuture.thenAcceptAsync(this::releaseSearchLock, executor);
    }

    @Override
    public CompletableFuture<Void> releaseAll() {
        if (searchLocks.size() == 0 || released) {
            return CompletableFuture.completedFuture(null);
        }
        released = true;
        // allOf fails if any lock future failed. Locks that were acquired are still released, and
        // allOf waits for their release requests to be answered.
        CompletableFuture[] unlocks = searchLocks.entrySet().stream()
                .map(entry -> entry.getValue().thenComposeAsync(this::releaseSearchLock, executor))
                .toArray(CompletableFuture<?>[]::new);
        // Both maps are cleared right after the release chains are attached, so getIndices returns
        // an empty array even while releases are still in flight.
        searchLocks.clear();
        fingerprints.clear();
        return CompletableFuture.allOf(unlocks);
    }

    private CompletableFuture<Void> releaseSearchLock(final ContextIds searchLocks) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Empty context ids need no request; the future completes at once.
        if (searchLocks.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(esContext.getClient(),
                ReleaseSearchLockAction.INSTANCE, searchLocks);
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
            @Override
            public void onFailure(Exception e) {
                try {
                    // The context ids are closed and the future completes normally on both
                    // outcomes, so a failed release never fails the caller's chain.
                    searchLocks.close();
                    logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully release the search lock for index %s",
                            jobId, Strings.arrayToCommaDelimitedString(searchLocks.getIndices())), e);
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    searchLocks.close();
                    // Node failures are only reported, one warning per failed node, and only when
                    // warn logging is on.
                    if (logger.isWarnEnabled() && releaseSearchLockResponse.getFailedNodeCount() > 0) {
                        for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            logger.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s",
                                    jobId, Strings.arrayToCommaDelimitedString(searchLocks.getIndices()), failedNodeException.nodeId()),
                                    failedNodeException);
                        }
                    }
                } finally {
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }


    private CompletableFuture<Long> computeFingerprint(String index,
                                                       IndicesOptions indicesOptions,
                                                       OperationTiming timeReport) {
        CompletableFuture<Long> actionFuture = new CompletableFuture<>();
        // Fingerprints one index over all of its documents through a match-all query; the value is
        // whatever the response's computeFingerprint returns.
        FingerprintRequestBuilder builder = new FingerprintRequestBuilder(esContext.getClient(), FingerprintAction.INSTANCE);
        builder.setIndices(new String[] { index });
        builder.setIndicesOptions(indicesOptions);
        builder.setQuery(new MatchAllQueryBuilder());
        builder.execute(new ActionListener<FingerprintResponse>() {
            @Override
            public void onFailure(Exception e) {
                // Unlike release, a fingerprint failure is both logged and passed on by failing
                // the future.
                try {
                    timeReport.stop();
                    logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully compute fingerprint for index %s",
                            jobId, index), e);
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }

            @Override
            public void onResponse(FingerprintResponse response) {
                timeReport.stop();
                actionFuture.complete(response.computeFingerprint());
            }
        });
        return actionFuture;
    }
}
