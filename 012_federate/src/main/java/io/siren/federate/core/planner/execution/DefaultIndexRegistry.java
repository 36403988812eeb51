/*
 * Holds, for each index name, two futures that start when the index is first added: a search lock
 * from the create-search-lock action and a fingerprint from GetVersionAction. Callers register
 * indices with addIndex and read the futures back with getSearchLock and getFingerprint. Both
 * getters return null for an index that was never added. close marks the registry as closed and
 * chains a release of every lock after its acquisition. It then empties both maps, and any later
 * addIndex call is logged and ignored.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.version.GetVersionAction;
import io.siren.federate.core.version.IndicesVersionRequestBuilder;
import io.siren.federate.core.version.VersionResponse;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIndexRegistry implements IndexRegistry {

  private final ExecutorService executor;
  private final PlannerContext esContext;

  /**
   * Set by close and never reset, so a closed registry stays closed.
   */
  private boolean closed = false;
  /**
   * Keyed by index name; each future completes with the acquired lock, or completes exceptionally
   * when acquisition failed.
   */
  private ConcurrentMap<String, CompletableFuture<SearchLock>> searchLocks;
  private ConcurrentMap<String, CompletableFuture<Long>> fingerprints;

  private static final Logger logger = LoggerFactory.getLogger(DefaultIndexRegistry.class);

  public DefaultIndexRegistry(ExecutorService executorService, PlannerContext esContext) {
    this.executor = executorService;
    this.esContext = esContext;
    this.searchLocks = new ConcurrentHashMap<>();
    this.fingerprints = new ConcurrentHashMap<>();
  }

  @Override
  public void addIndex(String index, IndicesOptions indicesOptions) {
    if (closed) {
      // The registry has been closed
      logger.warn(String.format("Unable to add index %s: registry is closed", index));
      return;
    }
    // Register the index only if it isn't already present in the register
    searchLocks.computeIfAbsent(index, k -> createSearchLock(index, indicesOptions));
    // A failed fingerprint future stays in the map, so adding the index again does not retry the
    // computation.
    fingerprints.computeIfAbsent(index, k -> computeFingerprint(index, indicesOptions));
  }

  @Override
  public String[] getIndices() {
    // Indices are listed from the lock map, so the array is empty after close. Its order follows
    // the hash map, not the order in which indices were added.
    return searchLocks.keySet().toArray(new String[0]);
  }

  @Override
  public CompletableFuture<SearchLock> getSearchLock(String index) {
    return searchLocks.get(index);
  }

  @Override
  public CompletableFuture<Long> getFingerprint(String index) {
    return fingerprints.get(index);
  }

  @Override
  public CompletableFuture<Void> close() {
    // If nothing was ever locked, or close already ran, an already completed future is returned,
    // so locks are never released twice.
    if (searchLocks.size() == 0 || closed) {
      closed = true;
      return CompletableFuture.completedFuture(null);
    }

    closed = true;
    // Each release waits for its lock to be acquired first, then runs on the executor. If a lock's
    // creation failed, thenComposeAsync skips its release and allOf completes exceptionally.
    CompletableFuture[] unlocks = searchLocks.entrySet().stream()
        .map(entry -> entry.getValue()
            .thenComposeAsync(cxtIds -> releaseSearchLock(entry.getKey(), cxtIds), executor))
        .toArray(CompletableFuture[]::new);
    // The release futures were collected into an array before this point, so clearing the maps
    // drops only the registry's references and does not cancel pending releases.
    searchLocks.clear();
    fingerprints.clear();

    // Release futures complete normally even when the release request fails, because
    // releaseSearchLock only logs those failures.
    return CompletableFuture.allOf(unlocks);
  }

  /**
   * Resolves to the lock only when no shard failed. If any shard failed, the partly acquired lock
   * is released at once. The future then fails with a PlannerException that carries the cause of
   * each shard failure as a suppressed exception.
   */
  private CompletableFuture<SearchLock> createSearchLock(String index, IndicesOptions indicesOptions) {
    CompletableFuture<SearchLock> actionFuture = new CompletableFuture<>();

    CreateSearchLockRequestBuilder createLockBuilder =
        new CreateSearchLockRequestBuilder(esContext.getClient())
            .setIndices(index)
            .setIndicesOptions(indicesOptions);
    createLockBuilder.execute(new ActionListener<CreateSearchLockResponse>() {

      @Override
      public void onResponse(CreateSearchLockResponse createSearchLockResponse) {
        if (createSearchLockResponse.getFailedShards() > 0) {
          PlannerException plannerException = new PlannerException(
              "Unable to acquire a search lock on indices {}", index);
          try {
            // Shards that did lock are released, so a failed acquisition holds nothing. The
            // release future is not awaited here.
            releaseSearchLock(index, createSearchLockResponse.getSearchLock());
            Arrays.stream(createSearchLockResponse.getShardFailures())
                .forEach(shardFailure -> plannerException.addSuppressed(shardFailure.getCause()));
          } finally {
            // In a finally block so the caller's future fails even when the release or the
            // gathering of failure causes throws.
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
   * Always completes the returned future with null, whether the release succeeded, failed on some
   * nodes or failed entirely. The SearchLock is closed locally on both paths.
   */
  private CompletableFuture<Void> releaseSearchLock(String index, SearchLock contextIds) {
    CompletableFuture<Void> actionFuture = new CompletableFuture<>();

    ReleaseSearchLockRequestBuilder releaseLockBuilder =
        new ReleaseSearchLockRequestBuilder(esContext.getClient(), contextIds);
    releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {

      @Override
      public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
        try {
          // The local lock is closed before node failures are examined, so the failures only
          // decide what gets logged.
          contextIds.close();
          if (releaseSearchLockResponse.hasFailures()) {
            for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
              logger.warn(String.format(
                  "Unable to fully release the search lock for index %s on node %s",
                  index, failedNodeException.nodeId()), failedNodeException);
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
          logger.warn(String.format("Unable to fully release the search lock for index %s", index), e);
        } finally {
          actionFuture.complete(null);
        }
      }
    });

    return actionFuture;
  }

  private CompletableFuture<Long> computeFingerprint(String index, IndicesOptions indicesOptions) {
    CompletableFuture<Long> actionFuture = new CompletableFuture<>();

    IndicesVersionRequestBuilder indicesVersionBuilder =
        new IndicesVersionRequestBuilder(esContext.getClient(), GetVersionAction.INSTANCE);
    indicesVersionBuilder.setIndices(new String[] {index});
    indicesVersionBuilder.setIndicesOptions(indicesOptions);
    indicesVersionBuilder.execute(new ActionListener<VersionResponse>() {

      @Override
      public void onResponse(VersionResponse indicesVersionResponse) {
        // The fingerprint is the version reported by GetVersionAction for this single index.
        actionFuture.complete(indicesVersionResponse.computeVersion());
      }

      @Override
      public void onFailure(Exception e) {
        try {
          logger.warn(String.format("Unable to fully compute fingerprint for index %s", index), e);
        } finally {
          // Fails the future after logging; anyone waiting on this fingerprint sees the original
          // exception.
          actionFuture.completeExceptionally(e);
        }
      }
    });

    return actionFuture;
  }
}
