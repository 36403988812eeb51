/*
 * Locks the indices of each search and filter node through an IndexLockManager. It tracks the
 * latest wall-clock time at which any of those lock or last-index-time futures completed. setTime
 * sets the baseline for both time and maxTime. getMaxTime then returns the larger of that baseline
 * and every recorded completion.
 */
package io.siren.federate.core.planner.execution.job;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import io.siren.federate.core.planner.rewrite.FilterNode;
import io.siren.federate.core.planner.rewrite.NodeVisitor;
import io.siren.federate.core.planner.rewrite.SearchNode;

import org.elasticsearch.action.search.SearchRequest;

public class TimestampTrackingVisitor implements NodeVisitor<Void> {

  private final ExecutorService executor;
  /**
   * Atomic because updateMaxTime runs on executor threads, possibly several at once.
   */
  private final AtomicLong maxTime = new AtomicLong();
  private final IndexLockManager indexLocks;
  private long time;

  public TimestampTrackingVisitor(ExecutorService executorService, IndexLockManager indexRegistry) {
    this.indexLocks = indexRegistry;
    this.executor = executorService;
  }

  public void setTime(long time) {
    this.time = time;
    maxTime.set(time);
  }

  public long getTime() {
    return time;
  }

  public long getMaxTime() {
    return maxTime.get();
  }

  @Override
  public Void visitSearch(SearchNode node, List<Void> inputs) {
    lockSearchIndices(node);
    return null;
  }

  @Override
  public Void visitIndex(FilterNode node, List<Void> inputs) {
    lockSearchIndices(node);
    return null;
  }

  private void updateMaxTime() {
    final long end = System.currentTimeMillis();
    // Records when the callback ran, not a value carried by the future.
    maxTime.updateAndGet(prev -> Math.max(prev, end));
  }

  private void lockSearchIndices(SearchNode node) {
    SearchRequest searchRequest = node.getSearchRequest();
    for (String index : node.getIndices()) {
      indexLocks.lockIndex(index, searchRequest.indicesOptions(), searchRequest.pointInTimeBuilder());
      // thenRunAsync runs only after normal completion; a future that fails leaves maxTime
      // unchanged.
      indexLocks.lockFuture(index).thenRunAsync(this::updateMaxTime, executor);
      indexLocks.lastIndexTime(index).thenRunAsync(this::updateMaxTime, executor);
    }
  }
}
