/*
 * Acquires a search lock and a fingerprint for each index of a job and exposes both as futures.
 * registerIndex hands SearchLockManager a supplier that creates the lock and a consumer that
 * releases it after the lock future completes; the manager decides when each one runs. A lock
 * comes from a search-lock action request. Under a point in time it is instead taken from the
 * point in time's search context id, unless the index name matches NameMatcher. Fingerprints come
 * from a match-all fingerprint request and are cached per index, so repeated registrations of an
 * index share one request.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.util.NameMatcher;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequest;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequest;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.action.search.lock.SearchLockAction;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.report.StageTimer;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * This {@link IndexRegistry} component ensures that every registered index
 * allows points in time to stay consistent all the time.
 * Each different registered index will query the appropriate elasticsearch
 * endpoint in order to acquire a search lock on the index or on the point in
 * time. The method {@link IndexRegistry#registerIndex(String, IndicesOptions, PointInTimeBuilder, StageTimer)}
 * ensures that a search lock is held until all references to the index are released.
 *
 * Additionally, the registry ensures that there is only a single future referenced
 * per index for the lifespan of the registry. This registry can therefore be used
 * to track actual index concrete names until resources are released.
 *
 */
public class LockingIndexRegistry implements IndexRegistry {
    private final ExecutorService executor;
    private final EsContext context;
    /**
     * Routing preference sent with each search-lock request.
     */
    private final String preference;
    /**
     * Only used to tag warning log messages.
     */
    private final String jobId;
    /**
     * Owner of the lock futures; getIndexNames and getLockFuture delegate to it.
     */
    private final SearchLockManager lockRefCount;
    /**
     * One fingerprint future per index; entries are only ever added here.
     */
    private final ConcurrentMap<String, CompletableFuture<Long>> fingerprintCache;

    private static final Logger logger = LogManager.getLogger(LockingIndexRegistry.class);

    public LockingIndexRegistry(ExecutorService executorService, EsContext esContext,
                                SearchLockManager searchLocksRefCount, String preference, String jobId) {
        this.fingerprintCache = new ConcurrentHashMap<>();
        this.executor = executorService;
        this.lockRefCount = searchLocksRefCount;
        this.context = esContext;
        this.preference = preference;
        this.jobId = jobId;
    }

    @Override
    public void registerIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pointInTimeBuilder, StageTimer timeReport) {
        // Building the lock future is deferred, so no request is sent unless the manager invokes
        // this supplier.
        Supplier<CompletableFuture<SearchContextIds>> createLock = () -> {
            if (pointInTimeBuilder == null) {
                return createSearchLock(index, indicesOptions, timeReport); // and register it in the reference registry
            } else {
                // Names matching NameMatcher get a regular search lock even when a point in time
                // is set.
                if (NameMatcher.matches(context.getClusterService(), index)) {
                    return createSearchLock(index, indicesOptions, timeReport);
                }
                // The context ids already held by the point in time act as the lock, so no request
                // is sent and the future is already complete.
                SearchContextIds locks = SearchContextIds.of(index,
                        pointInTimeBuilder.getSearchContextId(context.getNamedWriteableRegistry()));
                timeReport.end();
                return CompletableFuture.completedFuture(locks);
            }
        };

        // Release waits for the lock future. If acquisition failed, thenAcceptAsync skips the
        // callback and no release request is sent.
        Consumer<CompletableFuture<SearchContextIds>> onLockRelease = lock ->
            lock.thenAcceptAsync(cxtIds -> {
                releaseSearchLock(index, cxtIds);
            }, executor);

        lockRefCount.acquire(index, createLock, onLockRelease);
        // computeIfAbsent gives one fingerprint request per index even under concurrent
        // registration; the options and timer of the first registration are the ones used.
        fingerprintCache.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions, timeReport));
    }

    @Override
    public String[] getIndexNames() {
        return lockRefCount.getIndexNames();
    }

    @Override
    public CompletableFuture<SearchContextIds> getLockFuture(String index) {
        return lockRefCount.getLockFuture(index);
    }

    @Override
    public CompletableFuture<Long> getFingerprintFuture(String index) {
        // Returns null for an index that was never registered, not a failed future.
        return fingerprintCache.get(index);
    }

    private CompletableFuture<SearchContextIds> createSearchLock(String index, IndicesOptions indicesOptions,
                                                                       StageTimer timeReport) {
        CompletableFuture<SearchContextIds> actionFuture = new CompletableFuture<>();

        CreateSearchLockRequest
            createLockBuilder = new CreateSearchLockRequest(context.getClient(), SearchLockAction.INSTANCE)
                .setPreference(preference)
                .setIndices(new String[] {index})
                .setIndicesOptions(indicesOptions);

        createLockBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
                timeReport.end();
                // Any failed shard fails the whole lock. Ids acquired on other shards are released
                // first and shard causes are attached as suppressed exceptions. The finally block
                // fails the future even if the release call throws.
                if (createSearchLockResponse.getFailedShards() > 0) {
                    PlannerException plannerException = new PlannerException(
                        "Unable to acquire a search lock on indices {}", index);
                    try {
                        releaseSearchLock(index, createSearchLockResponse.getSearchContextIds());
                        Arrays.stream(createSearchLockResponse.getShardFailures()).forEach(
                            shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                    } finally {
                        actionFuture.completeExceptionally(plannerException);
                    }
                } else {
                    actionFuture.complete(createSearchLockResponse.getSearchContextIds());
                }
            }

            @Override
            public void onFailure(Exception e) {
                timeReport.end();
                actionFuture.completeExceptionally(e);
            }
        });
        return actionFuture;
    }

    private CompletableFuture<Void> releaseSearchLock(String index, SearchContextIds contextIds) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // An empty id set needs no request, so the future completes at once.
        if (contextIds.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        ReleaseSearchLockRequest
            releaseLockBuilder = new ReleaseSearchLockRequest(context.getClient(),
                ReleaseSearchLockAction.INSTANCE, contextIds);
        releaseLockBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    // The ids are closed on both success and failure, and both callbacks complete
                    // the future normally. Release problems therefore surface only as warnings,
                    // never as failed futures.
                    contextIds.close();
                    // Each failed node is logged separately, and only when warn logging is
                    // enabled.
                    if (logger.isWarnEnabled() && releaseSearchLockResponse.getFailedCount() > 0) {
                        for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            logger.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s",
                                jobId, index, failedNodeException.nodeId()), failedNodeException);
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
                    logger.warn(() -> String.format("[%s] Unable to fully release the search lock for index %s",
                        jobId, index), e);
                } finally {
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }

    private CompletableFuture<Long> computeFingerprint(String index, IndicesOptions indicesOptions, StageTimer timeReport) {
        CompletableFuture<Long> actionFuture = new CompletableFuture<>();
        FingerprintRequest
            builder = new FingerprintRequest(context.getClient(), FingerprintAction.INSTANCE);
        builder.setIndices(new String[] {index});
        builder.setIndicesOptions(indicesOptions);
        // A match-all query makes the fingerprint cover the whole index.
        builder.setQuery(new MatchAllQueryBuilder());
        builder.execute(new ActionListener<>() {
            @Override
            public void onResponse(FingerprintResponse response) {
                timeReport.end();
                actionFuture.complete(response.getFingerprint());
            }

            @Override
            public void onFailure(Exception e) {
                // The failure is logged and passed on; the finally block fails the future even if
                // logging throws.
                try {
                    timeReport.end();
                    logger.warn(() -> String.format("[%s] Unable to fully compute fingerprint for index %s",
                        jobId, index), e);
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }
        });
        return actionFuture;
    }
}
