/*
 * Walks a join plan as a NodeVisitor and registers each visited node's indices with the
 * IndexRegistry, using the node's indices options and point in time. For each index it schedules
 * updateMaxEndTime on the executor once the schema future and the refresh future complete. As a
 * result, maxEndTime ends up as the latest wall-clock time at which any of them finished. setTime
 * resets maxEndTime to the given time, which then acts as its floor.
 */
package io.siren.federate.core.planner.plan2;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import io.siren.federate.core.planner.join.JoinNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.SearchRootNode;

import org.elasticsearch.action.search.SearchRequest;

public class RefreshTimeTracker implements NodeVisitor<Void> {

  private final ExecutorService executor;
  private final IndexRegistry indexRegistry;

  private long lastSetTime;

  /**
   * Atomic because updates arrive from executor threads, whereas lastSetTime is only written by
   * setTime.
   */
  private final AtomicLong maxEndTime = new AtomicLong();

  public RefreshTimeTracker(ExecutorService executorService, IndexRegistry indexRegistry) {
    this.indexRegistry = indexRegistry;
    this.executor = executorService;
  }

  public void setTime(long time) {
    this.lastSetTime = time;
    this.maxEndTime.set(time);
  }

  public long getTime() {
    return lastSetTime;
  }

  public long getMaxEndTime() {
    return maxEndTime.get();
  }

  @Override
  public Void visit(SearchRootNode node, List<Void> childResults) {
    trackIndices(node);
    return null;
  }

  @Override
  public Void visit(JoinNode node, List<Void> childResults) {
    trackIndices(node);
    return null;
  }

  private void updateMaxEndTime() {
    final long end = System.currentTimeMillis();
    // Example: after setTime(1000), completions at 1200 and 1500 leave 1500, while a completion
    // stamped 900 leaves the value unchanged.
    maxEndTime.updateAndGet(prev -> Math.max(prev, end));
  }

  private void trackIndices(SearchRootNode node) {
    final SearchRequest searchRequest = node.getSearchRequest();
    for (String index : node.getIndices()) {
      indexRegistry.register(index, searchRequest.indicesOptions(), searchRequest.pointInTimeBuilder());
      // thenRunAsync runs only on normal completion, so a future that fails never moves
      // maxEndTime.
      indexRegistry.getSchemaFuture(index).thenRunAsync(this::updateMaxEndTime, executor);
      indexRegistry.getRefreshFuture(index).thenRunAsync(this::updateMaxEndTime, executor);
    }
  }
}
