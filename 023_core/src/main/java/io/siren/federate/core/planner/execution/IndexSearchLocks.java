/*
 * Creates, tracks and releases per-index search locks and index fingerprints for one planning job.
 * lockIndex passes a lazy lock factory and a release callback to the shared SearchLockRefCount,
 * and starts one fingerprint request per index, caching its future in a concurrent map. The lock
 * factory either sends a create-search-lock action or, when a point-in-time is given and the index
 * is not searchable, builds the lock from the point-in-time's existing context ids without a
 * request. Each remote call completes a CompletableFuture from an action listener, and releases
 * run on the supplied executor.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.util.IndexHelper;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequestBuilder;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.internal.report.TimeReport;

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
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public class IndexSearchLocks implements SearchLockRegistry {

  private final ExecutorService executorService;

  private final PlannerContext plannerContext;

  private final String preference;

  private final TimeValue keepAlive;

  private final String jobId;

  private final SearchLockRefCount searchLocksRefCount;

  /**
   * One fingerprint future per index; computeIfAbsent on the concurrent map runs
   * computeFingerprint at most once per key, so repeated or concurrent lockIndex calls for an
   * index share one request.
   */
  private final ConcurrentMap<String, CompletableFuture<Long>> fingerprintFutures = new ConcurrentHashMap<>();

  private static final Logger logger = LogManager.getLogger(IndexSearchLocks.class);

  public IndexSearchLocks(
    ExecutorService executorService,
    PlannerContext esContext,
    SearchLockRefCount searchLocksRefCount,
    String preference,
    String jobId) {
    this.executorService = executorService;
    this.searchLocksRefCount = searchLocksRefCount;
    this.plannerContext = esContext;
    this.preference = preference;
    this.jobId = jobId;
    // Uses the default search keep-alive.
    this.keepAlive = SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY);
  }

  @Override
  public void lockIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pointInTimeBuilder, TimeReport timeReport) {
    // Wrapped in a Supplier so no lock request is sent here; a request is only made when the ref
    // count invokes the supplier.
    Supplier<CompletableFuture<SearchLock>> createLock = () -> {
      if (pointInTimeBuilder == null) {
        return createSearchLock(index, indicesOptions, timeReport);
      } else if (IndexHelper.isSearchable(plannerContext.getClusterState(), index)) {
        return createSearchLock(index, indicesOptions, timeReport);
      }
      // Otherwise the lock reuses the point-in-time's search context ids, resolved against the
      // current nodes; since no request is sent, the time report is stopped here directly.
      SearchLock locks = SearchLock.of(
        index,
        pointInTimeBuilder.getSearchContextId(plannerContext.getNodes())
      );
      timeReport.stop();
      return CompletableFuture.completedFuture(locks);
    };

    // The release is chained onto the lock future and runs releaseLock on the executor once the
    // lock resolves; thenAcceptAsync skips the action when the lock future completed
    // exceptionally, so a failed lock is never released here.
    Consumer<CompletableFuture<SearchLock>> onLockRelease =
      lock -> lock.thenAcceptAsync(
        cxtIds -> releaseLock(index, cxtIds),
        executorService
      );
    searchLocksRefCount.acquire(index, createLock, onLockRelease);
    // The same time report is handed to both the lock path and the fingerprint path, so stop may
    // be called by each of them.
    fingerprintFutures.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions, timeReport));
  }

  @Override
  public String[] getLockedIndices() {
    return searchLocksRefCount.getLockedIndices();
  }

  @Override
  public CompletableFuture<SearchLock> getLockFuture(String index) {
    return searchLocksRefCount.getLockFuture(index);
  }

  @Override
  public CompletableFuture<Long> getFingerprintFuture(String index) {
    // Returns null for any index that never went through lockIndex.
    return fingerprintFutures.get(index);
  }

  /**
   * Sends a create-search-lock request for the single index with this job's preference and
   * keep-alive; the returned future is completed only from the listener.
   */
  private CompletableFuture<SearchLock> createSearchLock(String index, IndicesOptions indicesOptions, TimeReport timeReport) {
    CompletableFuture<SearchLock> actionFuture = new CompletableFuture<>();
    var createLockBuilder = new CreateSearchLockRequestBuilder(
      plannerContext.getClient(),
      CreateSearchLockAction.INSTANCE
    )
      .setPreference(preference)
      .setKeepAlive(keepAlive)
      .setIndices(new String[]{index})
      .setIndicesOptions(indicesOptions);

    createLockBuilder.execute(new ActionListener<CreateSearchLockResponse>() {
      @Override
      public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
        timeReport.stop();
        // Any failed shard fails the whole lock: the partly created lock is released, each shard
        // failure's cause is attached as suppressed, and the finally block fails the future even
        // if the release or the failure collection throws.
        if (createSearchLockResponse.getFailedShards() > 0) {
          PlannerException plannerException =
              new PlannerException("Unable to acquire a search lock on indices {}", index);

          try {
            // Release created search locks if needed.
            releaseLock(index, createSearchLockResponse.getSearchLock());

            // Report failures
            Arrays
                .stream(createSearchLockResponse.getShardFailures())
                .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
          } finally {
            actionFuture.completeExceptionally(plannerException);
          }
        } else {
          actionFuture.complete(createSearchLockResponse.getSearchLock());
        }
      }

      @Override
      public void onFailure(Exception e) {
        timeReport.stop();
        actionFuture.completeExceptionally(e);
      }
    });
    return actionFuture;
  }

  /**
   * The returned future always completes normally, with null, because release failures are only
   * logged; an empty SearchLock completes at once without sending a request.
   */
  private CompletableFuture<Void> releaseLock(String index, final SearchLock contextIds) {
    CompletableFuture<Void> actionFuture = new CompletableFuture<>();
    if (contextIds.isEmpty()) {
      actionFuture.complete(null);
      return actionFuture;
    }
    var releaseLockBuilder = new ReleaseSearchLockRequest(
        plannerContext.getClient(),
        ReleaseSearchLockAction.INSTANCE,
        contextIds
    );
    releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
      @Override
      public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
        try {
          // The context ids are closed before logging, on both the success and failure paths, and
          // the finally block completes the future even if close or logging throws.
          contextIds.close();
          // Per-node failures are reported one warning each, only when warn logging is enabled and
          // at least one node failed.
          if (logger.isWarnEnabled() && releaseSearchLockResponse.failedNodeCount() > 0) {
            for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
              logger.warn(
                  String.format("[%s] Unable to fully release the search lock for index %s on node %s",  jobId, index, failedNodeException.nodeId()),
                  failedNodeException
              );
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
          logger.warn(
            () -> String.format("[%s] Unable to fully release the search lock for index %s",  jobId, index),
            e
          );
        } finally {
          actionFuture.complete(null);
        }
      }
    });
    return actionFuture;
  }

  /**
   * Requests a fingerprint of the index over a match-all query; on failure, the error is logged
   * and also propagated through the future, unlike lock release.
   */
  private CompletableFuture<Long> computeFingerprint(String index, IndicesOptions indicesOptions, TimeReport timeReport) {
    CompletableFuture<Long> actionFuture = new CompletableFuture<>();
    FingerprintRequestBuilder builder = new FingerprintRequestBuilder(plannerContext.getClient(), FingerprintAction.INSTANCE);
    builder.setIndices(new String[]{index});
    builder.setIndicesOptions(indicesOptions);
    builder.setQuery(new MatchAllQueryBuilder());
    builder.execute(new ActionListener<FingerprintResponse>() {
      @Override
      public void onResponse(FingerprintResponse response) {
        timeReport.stop();
        actionFuture.complete(response.getFingerprint());
      }

      @Override
      public void onFailure(Exception e) {
        try {
          timeReport.stop();
          logger.warn(
            () -> String.format("[%s] Unable to fully compute fingerprint for index %s",  jobId, index),
            e
          );
        } finally {
          actionFuture.completeExceptionally(e);
        }
      }
    });
    return actionFuture;
  }

}
