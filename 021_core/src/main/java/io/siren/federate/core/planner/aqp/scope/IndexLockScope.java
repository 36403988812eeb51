/*
 * Holds, for one index, the asynchronous results a query plan depends on: a search lock pinning
 * the index's shards and a fingerprint of its content. Both futures are created once, in the
 * constructor, by functions that receive the new scope and may call acquireSearchLock or
 * computeFingerprint on it. Each action wraps an Elasticsearch request in a CompletableFuture that
 * the response listener completes. releaseSearchLocksAsync frees the lock once acquisition has
 * finished. A failed acquisition releases whatever shards were locked before failing, and a failed
 * release is only logged.
 */
package io.siren.federate.core.planner.aqp.scope;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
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
import org.elasticsearch.tasks.TaskId;

public class IndexLockScope extends Keyed<String> {

    private static final Logger LOGGER = LogManager.getLogger(IndexLockScope.class);

    private final String index;
    /**
     * Assigned once in the constructor and never replaced, so every caller shares the same pending
     * or finished lock.
     */
    private final CompletableFuture<SearchLock> searchLocks;
    private final CompletableFuture<Long> fingerprint;

    public IndexLockScope(String index,
                          Function<IndexLockScope, CompletableFuture<SearchLock>> searchLocksFunction,
                          Function<IndexLockScope, CompletableFuture<Long>> fingerprintFunction) {
        // index is assigned before either function runs, so both functions can call getIndex.
        // searchLocks is assigned before fingerprintFunction runs, so that function can read
        // getSearchLocks, while searchLocksFunction still sees fingerprint as null.
        super(index);
        this.index = index;
        this.searchLocks = searchLocksFunction.apply(this);
        this.fingerprint = fingerprintFunction.apply(this);
    }

    public String getIndex() {
        return index;
    }

    public CompletableFuture<SearchLock> getSearchLocks() {
        return searchLocks;
    }

    public CompletableFuture<Long> getFingerprint() {
        return fingerprint;
    }

    /**
     * Equal only to another IndexLockScope whose Keyed part and index both match; the futures play
     * no part.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof IndexLockScope &&
                Objects.equals(index, ((IndexLockScope) obj).index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), index);
    }

    /**
     * Waits for the lock future, then releases on executorService. If acquisition failed, the
     * release is skipped and the returned future fails with that cause wrapped in
     * CompletionException. The inner release future is not chained, so the result completes when
     * releaseSearchLock returns, without waiting for the release response.
     */
    public CompletableFuture<Void> releaseSearchLocksAsync(Client client, String jobId, TaskId parentTaskId, ExecutorService executorService,
                                                                   ClusterService clusterService) {
        return searchLocks.thenAcceptAsync(searchLocks -> releaseSearchLock(client, jobId, parentTaskId, searchLocks, clusterService), executorService);
    }

    /**
     * Locks the index's shards with the given preference, keep-alive and indices options. The
     * future completes with the SearchLock only when no shard failed.
     */
    public CompletableFuture<SearchLock> acquireSearchLock(Client client, String jobId, TaskId parentTaskId,
                                                                   String preference, TimeValue keepAlive, IndicesOptions indicesOptions,
                                                                   ClusterService clusterService) {
        CompletableFuture<SearchLock> actionFuture = new CompletableFuture<>();

        new CreateSearchLockRequestBuilder(client)
                .parentTask(parentTaskId)
                .preference(preference)
                .keepAlive(keepAlive)
                .setIndices(index)
                .setIndicesOptions(indicesOptions)
                .execute(new ActionListener<CreateSearchLockResponse>() {
                    @Override
                    public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
                        // Any failed shard fails the whole lock. For example, with 4 of 5 shards
                        // locked, the 4 locks are released and the future still fails with a
                        // PlannerException.
                        if (createSearchLockResponse.getFailedShards() > 0) {
                            final PlannerException plannerException = new PlannerException("Unable to acquire a search lock on indices {}", index);

                            try {
                                // Release the locks that were acquired on the successful shards before failing
                                releaseSearchLock(client, jobId, parentTaskId, createSearchLockResponse.getSearchLock(), clusterService);
                                // Each shard failure's cause is attached as a suppressed
                                // exception, so the caller sees why each shard failed.
                                Arrays
                                        .stream(createSearchLockResponse.getShardFailures())
                                        .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
                            } finally {
                                // Completed in finally, so the future fails even if releasing or
                                // collecting the causes throws.
                                actionFuture.completeExceptionally(plannerException);
                            }

                        } else {
                            actionFuture.complete(createSearchLockResponse.getSearchLock());
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionFuture.completeExceptionally(e);
                    }
                });

        return actionFuture;
    }

    /**
     * Fingerprints the whole index with a match-all query; the number comes from
     * FingerprintResponse.computeFingerprint.
     */
    public CompletableFuture<Long> computeFingerprint(Client client, String jobId, TaskId parentTaskId, IndicesOptions indicesOptions) {
        CompletableFuture<Long> actionFuture = new CompletableFuture<>();

        new FingerprintRequestBuilder(client)
                .withParentTask(parentTaskId)
                .setIndices(index)
                .setIndicesOptions(indicesOptions)
                .withQuery(new MatchAllQueryBuilder())
                .execute(new ActionListener<FingerprintResponse>() {
                    @Override
                    public void onResponse(FingerprintResponse response) {
                        actionFuture.complete(response.computeFingerprint());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // The message is built lazily through the Supplier, only when warn
                            // logging is on; finally still completes the future if logging throws.
                            LOGGER.warn((Supplier<?>) () -> String.format("[%s] Unable to fully compute fingerprint for index %s", jobId, index), e);
                        } finally {
                            actionFuture.completeExceptionally(e);
                        }
                    }
                });

        return actionFuture;
    }

    /**
     * Completes normally with null in every path; release errors become warnings only.
     */
    private CompletableFuture<Void> releaseSearchLock(Client client, String jobId, TaskId parentTaskId, SearchLock searchLocks,
                                                      ClusterService clusterService) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        // An empty lock holds nothing, so no request is sent.
        if (searchLocks.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }

        // The request timeout comes from cluster settings through InternalActionSettings.
        new ReleaseSearchLockRequestBuilder(client, searchLocks)
                .parentTask(parentTaskId)
                .timeout(InternalActionSettings.resolveTimeout(clusterService))
                .execute(new ActionListener<ReleaseSearchLockResponse>() {
                    @Override
                    public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                        try {
                            // The local SearchLock is closed whether or not every node released
                            // its part.
                            searchLocks.close();
                            // Failed nodes are listed only when warn logging is on, and each gets
                            // its own warning with the index names and node id.
                            if (LOGGER.isWarnEnabled() && releaseSearchLockResponse.getFailedShards() > 0) {
                                for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                                    LOGGER.warn(String.format("[%s] Unable to fully release the search lock for index %s on node %s", jobId,
                                            Strings.arrayToCommaDelimitedString(searchLocks.indices()), failedNodeException.nodeId()), failedNodeException);
                                }
                            }
                        } finally {
                            actionFuture.complete(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // Closing still happens when the whole request fails, before the
                            // warning.
                            searchLocks.close();
                            LOGGER.warn((Supplier<?>) () -> String.format("[%s] Unable to fully release the search lock for index %s", jobId,
                                    Strings.arrayToCommaDelimitedString(searchLocks.indices())), e);
                        } finally {
                            actionFuture.complete(null);
                        }
                    }
                });

        return actionFuture;
    }

}
