/*
 * Keeps a future search lock and a future fingerprint per index for one planner job. addIndex
 * acquires a new lock through a create-search-lock request, or, when a point-in-time builder is
 * given, builds the lock from that builder's search contexts. It also starts a fingerprint request
 * over a match-all query. Both maps are filled with computeIfAbsent, so repeated adds of one index
 * reuse the first futures. releaseAll marks the registry closed, releases each lock once its
 * future resolves and empties both maps; later adds are refused with a warning.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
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
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.tasks.TaskId;

/**
 * A {@link SearchLockRegistry} for Point In Time indices.
 *
 */
public class PitLockRegistry implements SearchLockRegistry {


    private final ExecutorService executor;
    private final PlannerContext esContext;
    private final String preference;
    private final TimeValue keepAlive;
    private final String jobId;
    /**
     * Parent task set on the create and release lock requests.
     */
    private final TaskId plannerTaskId;
    /**
     * Set by releaseAll; once true, addIndex and further releaseAll calls return without doing
     * anything.
     */
    private boolean closed = false;


    /**
     * Map of locks by indices.
     */
    private final ConcurrentMap<String, CompletableFuture<SearchLock>> pitLocks = new ConcurrentHashMap<>();

    /**
     * Fingerprint futures by index, filled alongside pitLocks in addIndex.
     */
    private final ConcurrentMap<String, CompletableFuture<Long>> fingerprints = new ConcurrentHashMap<>();
    private static final Logger LOG = LogManager.getLogger(PitLockRegistry.class);

    public PitLockRegistry(final ExecutorService executorService, final PlannerContext esContext, final String preference,
            final String jobId,
            final TaskId plannerTaskId) {
        this.executor = executorService;
        this.esContext = esContext;
        this.preference = preference;
        this.jobId = jobId;
        this.plannerTaskId = plannerTaskId;
        // The keep-alive is the setting's default read against empty settings, so any value
        // configured on the node is not applied here.
        this.keepAlive = SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY);
    }

    @Override
    public void addIndex(final String index, final IndicesOptions indicesOptions, final PointInTimeBuilder pointInTimeBuilder) {

        // An index added after releaseAll would never be released, because releaseAll does nothing
        // once closed, so the add is refused.
        if (closed) {
            LOG.warn("[{}] Unable to add index {}: registry is closed", jobId, index);
            return;
        }

        // computeIfAbsent on the concurrent map runs the creation at most once per index; a second
        // add of the same index gets the existing future.
        pitLocks.computeIfAbsent(index, k -> {
            // Without a PIT, a fresh lock is acquired through a remote request. With a PIT, the
            // lock is made from the PIT's own search context id and completed at once, with no
            // request.
            if (pointInTimeBuilder == null){
                return acquireLock(index, indicesOptions);
            }else {
                final SearchLock locks = SearchLock.fromSearchContext(index, pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
                return CompletableFuture.completedFuture(locks);
            }
        });
        // The fingerprint is requested in both cases; if it fails, only this index's fingerprint
        // future completes exceptionally.
        fingerprints.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions));
    }

    @Override
    public String[] getIndexNames() {
        // Names come in the concurrent map's iteration order, which is not the insertion order.
        return pitLocks.keySet().toArray(new String[0]);
    }

    @Override
    public CompletableFuture<SearchLock> getLocks(final String index) {
        // Returns null for an index that was never added, or for any index after releaseAll
        // cleared the map.
        return pitLocks.get(index);
    }

    @Override
    public Collection<CompletableFuture<SearchLock>> getAllLocks() {
        // This is a live view of the map, not a copy, so it empties when releaseAll clears the
        // map.
        return pitLocks.values();
    }

    @Override
    public CompletableFuture<Long> getFingerprint(final String index) {
        return fingerprints.get(index);
    }

    @Override
    public CompletableFuture<Void> releaseAll() {

        // Nothing to do
        if (pitLocks.size() == 0 || closed) {
            return CompletableFuture.completedFuture(null);
        }

        // Set before the release requests are scheduled, so addIndex calls from this point on are
        // refused.
        closed = true;

        // Each release waits for its lock future. If an acquire failed, that release is skipped
        // and allOf completes exceptionally. Otherwise allOf completes once each release request
        // has been answered.
        final CompletableFuture[] unlocks = pitLocks.entrySet().stream()
                .map(entry -> entry.getValue().thenComposeAsync(cxtIds -> releaseLock(entry.getKey(), cxtIds), executor))
                .toArray(CompletableFuture[]::new);

        // The release stages already hold their own keys and futures, so clearing the maps right
        // after scheduling does not stop them.
        pitLocks.clear();
        fingerprints.clear();

        return CompletableFuture.allOf(unlocks);
    }

    /**
     * Sends a create-search-lock request for one index under the planner task, using the job's
     * preference and keep-alive. Returns a future for the resulting lock.
     */
    private CompletableFuture<SearchLock> acquireLock(final String index, final IndicesOptions indicesOptions) {
        final CompletableFuture<SearchLock> actionFuture = new CompletableFuture<>();
        final CreateSearchLockRequestBuilder searchLockBuilder = new CreateSearchLockRequestBuilder(esContext.getClient())
                .parentTask(plannerTaskId)
                .preference(preference)
                .keepAlive( keepAlive)
                .setIndices(index);
        searchLockBuilder.setIndicesOptions(indicesOptions);

        searchLockBuilder.execute(new ActionListener<CreateSearchLockResponse>() {
            @Override
            public void onResponse(final CreateSearchLockResponse createSearchLockResponse) {
                // Any failed shard fails the whole lock: the partial lock is released, each shard
                // failure's cause is attached as a suppressed exception, and the future fails.
                if (createSearchLockResponse.getFailedShards() > 0) {
                    final PlannerException plannerException = new PlannerException("Unable to acquire a search lock on indices {}", index);
                    try {
                        releaseLock(index, createSearchLockResponse.getSearchLock());
                        Arrays.stream(createSearchLockResponse.getShardFailures())
                                .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                    } finally {
                        // The release is not awaited, and completing in finally makes sure the
                        // future fails even if the release call or the gathering of causes throws.
                        actionFuture.completeExceptionally(plannerException);
                    }
                } else {
                    actionFuture.complete(createSearchLockResponse.getSearchLock());
                }

            }

            @Override
            public void onFailure(final Exception e) {
                actionFuture.completeExceptionally(e);
            }
        });
        return actionFuture;

    }

    /**
     * Releases one index's lock. The future completes normally whether the request succeeds or
     * fails, so one failed release cannot make releaseAll fail.
     */
    private CompletableFuture<Void> releaseLock(final String index, final SearchLock contextIds) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        // An empty lock holds no contexts, so no request is sent.
        if (contextIds.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }

        final ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(esContext.getClient(), contextIds);
        releaseLockBuilder.parentTask(plannerTaskId);
        releaseLockBuilder.timeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
            @Override
            public void onResponse(final ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    // The contexts are closed on both success and failure, before the future
                    // completes.
                    contextIds.close();

                    if (LOG.isWarnEnabled() && releaseSearchLockResponse.getFailureCount() > 0) {
                        for (final FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            LOG.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s", jobId, index,
                                    failedNodeException.nodeId()), failedNodeException);
                        }
                    }
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(final Exception e) {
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
     * Requests a fingerprint of the index over all documents, with no parent task set. The future
     * yields the value computed from the response, or, after a warning is logged, fails with the
     * request's exception.
     */
    private CompletableFuture<Long> computeFingerprint(final String index, final IndicesOptions indicesOptions) {
        final CompletableFuture<Long> actionFuture = new CompletableFuture<>();

        final FingerprintRequestBuilder builder = new FingerprintRequestBuilder(esContext.getClient());
        builder.setIndices(index);
        builder.setIndicesOptions(indicesOptions);
        builder.withQuery(new MatchAllQueryBuilder());

        builder.execute(new ActionListener<FingerprintResponse>() {
            @Override
            public void onResponse(final FingerprintResponse response) {
                actionFuture.complete(response.computeFingerprint());
            }

            @Override
            public void onFailure(final Exception e) {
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
