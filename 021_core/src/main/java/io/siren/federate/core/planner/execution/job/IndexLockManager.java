/*
 * Contract for per-index search locks: lockIndex starts locking an index with its indices options
 * and point-in-time, lockFuture and lastIndexTime then give futures for that index, and
 * releaseLocks frees them.
 */
package io.siren.federate.core.planner.execution.job;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import io.siren.federate.core.action.search.lock.SearchLock;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public interface IndexLockManager {
  void lockIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pit);
  String[] indices();
  CompletableFuture<SearchLock> lockFuture(String index);
  Collection<CompletableFuture<SearchLock>> allLockFutures();
  CompletableFuture<Long> lastIndexTime(String index);
  CompletableFuture<Void> releaseLocks();
}
