/*
 * Models one index as a lock resource for a planning job. The constructor passes the new instance
 * to two caller-supplied functions and stores the futures they return: one for the index's search
 * locks and one for its fingerprint. acquireLock sends a create-lock request; if any shard fails,
 * it releases whatever was locked before failing. releaseLocksAsync waits for the stored lock
 * future and then releases through the private releaseLock, which never fails its own future, so
 * cleanup errors are only logged.
 */
package io.siren.federate.core.planner.lock;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerException;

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
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.Strings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;

public class LockedIndex extends Resource {
    private static final Logger LOG = LogManager.getLogger(LockedIndex.class);

    private final String index;
    /**
     * Set once in the constructor from searchLocksFunction. releaseLocksAsync chains on it, so if
     * this future fails, nothing is released.
     */
    private final CompletableFuture<SearchLocks> searchLocks;
    private final CompletableFuture<Long> fingerprint;

    public LockedIndex(
        String index,
        Function<LockedIndex, CompletableFuture<SearchLocks>> searchLocksFunction,
        Function<LockedIndex, CompletableFuture<Long>> fingerprintFunction
    ) {
        super(index);
        this.index = index;
        // The functions receive this before construction ends: index is already set, but
        // searchLocks is still null while the first function runs, and fingerprint is null during
        // both.
        this.searchLocks = searchLocksFunction.apply(this);
        this.fingerprint = fingerprintFunction.apply(this);
    }

    public String getIndex() {
        return index;
    }

    public CompletableFuture<SearchLocks> getSearchLocks() {
        return searchLocks;
    }

    public CompletableFuture<Long> getFingerprint() {
        return fingerprint;
    }

    @Override
    public boolean equals(Object obj) {
        // Besides the inherited identity, two LockedIndex objects must name the same index. An
        // object that is not a LockedIndex is never equal.
        return super.equals(obj) && obj instanceof LockedIndex other && Objects.equals(this.index, other.index);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(super.hashCode(), index);
    }

    public CompletableFuture<Void> releaseLocksAsync(Client client, String jobId, ExecutorService executorService, ClusterService clusterService) {
        // Runs releaseLock on executorService once the stored lock future completes. The future
        // returned by releaseLock is not chained, so the returned future completes once the
        // release request has been issued. It fails only if the lock future itself failed.
        return searchLocks.thenAcceptAsync(
            cxtIds -> releaseLock(client, jobId, cxtIds, clusterService), executorService
        );
    }

    public CompletableFuture<SearchLocks> acquireLock(
        Client client,
        String jobId,
        String preference,
        TimeValue keepAlive,
        IndicesOptions indicesOptions,
        ClusterService clusterService
    ) {
        final CompletableFuture<SearchLocks> actionFuture = new CompletableFuture<>();

        final var createLockBuilder = new CreateLockRequestBuilder(client)
            .setPreference(preference)
            .setKeepAlive(keepAlive)
            .setIndices(index)
            .setIndicesOptions(indicesOptions);
        createLockBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(CreateLockResponse createSearchLockResponse) {
                // Any failed shard fails the whole acquisition, even if other shards were locked.
                // For example, 4 of 5 shards locked still ends in a PlannerException, after the 4
                // held locks are released.
                if (createSearchLockResponse.getFailedShards() > 0) {
                    final PlannerException plannerException = new PlannerException(
                        "Unable to acquire a search lock on indices {}", index
                    );
                    // The finally makes sure the caller's future is failed even if releasing the
                    // partial locks or collecting shard causes throws.
                    try {
                        releaseLock(client, jobId, createSearchLockResponse.getSearchLocks(), clusterService);
                        // Each shard failure's cause is attached as a suppressed exception, so the
                        // caller can see why every shard failed.
                        Arrays.stream(createSearchLockResponse.getShardFailures())
                            .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                    } finally {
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

    public CompletableFuture<Long> computeFingerprint(Client client, String jobId, IndicesOptions indicesOptions) {
        final CompletableFuture<Long> actionFuture = new CompletableFuture<>();
        final FingerprintRequestBuilder builder = new FingerprintRequestBuilder(client);
        builder.setIndices(index);
        builder.setIndicesOptions(indicesOptions);
        // A match-all query makes the fingerprint cover the whole index rather than a filtered
        // subset.
        builder.withQuery(new MatchAllQueryBuilder());
        builder.execute(new ActionListener<FingerprintResponse>() {
            @Override
            public void onResponse(FingerprintResponse response) {
                actionFuture.complete(response.computeFingerprint());
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    // The Supplier form builds the message only when warn logging is on. The
                    // finally still fails the future if logging throws.
                    LOG.warn((Supplier<?>) () ->
                        String.format(
                            "[%s] Unable to fully compute fingerprint for index %s",
                            jobId,
                            index
                        ),
                        e
                    );
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }
        });
        return actionFuture;
    }

    private CompletableFuture<Void> releaseLock(Client client, String jobId, SearchLocks searchLocks, ClusterService clusterService) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Locks that are already released need no request, so the future completes at once with
        // null.
        if (searchLocks.isReleased()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        final var releaseLockBuilder = new ReleaseLockRequestBuilder(client, searchLocks);
        // The release timeout is read from the cluster settings through FederateActionSettings.
        releaseLockBuilder.setTimeout(FederateActionSettings.getTimeout(clusterService));
        releaseLockBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(ReleaseLockResponse releaseSearchLockResponse) {
                try {
                    // The local SearchLocks is closed on both response and failure, so it is
                    // closed even when some nodes could not release their part.
                    searchLocks.close();
                    // The isWarnEnabled check skips formatting when warn logging is off. Each
                    // failed node gets its own warning carrying its node id.
                    if (LOG.isWarnEnabled() && releaseSearchLockResponse.getFailedShards() > 0) {
                        for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            LOG.warn(String.format(
                                    "[%s] Unable to fully release the search lock for index %s on node %s",
                                    jobId,
                                    Strings.arrayToCommaDelimitedString(searchLocks.indices()),
                                    failedNodeException.nodeId()
                                ),
                                failedNodeException
                            );
                        }
                    }
                } finally {
                    // Completes normally regardless of shard failures, so a release never fails
                    // the caller's chain.
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    searchLocks.close();
                    LOG.warn((Supplier<?>) () ->
                            String.format(
                                "[%s] Unable to fully release the search lock for index %s",
                                jobId,
                                Strings.arrayToCommaDelimitedString(searchLocks.indices())
                            ),
                        e
                    );
                } finally {
                    // A failed release request is logged, not propagated: the future still
                    // completes with null.
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }

}
