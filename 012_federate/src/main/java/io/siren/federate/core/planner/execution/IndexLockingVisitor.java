package io.siren.federate.core.planner.execution;

import io.siren.federate.core.planner.plan.DataSourceNode;
import io.siren.federate.core.planner.plan.IndexPatternNode;
import io.siren.federate.core.planner.plan.PlanVisitor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A visitor that registers the indices of the visited nodes in an {@link IndexRegistry} and keeps track of the
 * latest time at which a search lock or a fingerprint completed
 */
public class IndexLockingVisitor implements PlanVisitor<Void> {

  private final ExecutorService executor;
  private final IndexRegistry indexRegistry;
  /**
   * Set and read only by callers; the visitor itself never uses it.
   */
  private long time;
  /**
   * Latest wall-clock millis at which any lock or fingerprint future completed; stays 0 until the
   * first one completes.
   */
  private final AtomicLong maxTime = new AtomicLong();

  public IndexLockingVisitor(ExecutorService executorService, IndexRegistry indexRegistry) {
    this.indexRegistry = indexRegistry;
    this.executor = executorService;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public long getTime() {
    return time;
  }

  public long getMaxTime() {
    return maxTime.get();
  }

  @Override
  public Void visitIndexNode(IndexPatternNode node, List<Void> list) {
    lockIndices(node);
    return null;
  }

  @Override
  public Void visitDocumentNode(DataSourceNode node, List<Void> list) {
    lockIndices(node);
    return null;
  }

  private void updateMaxTime() {
    long end = System.currentTimeMillis();
    // Taking the max keeps the value monotone when completions from the executor race each other.
    maxTime.updateAndGet(prev -> Math.max(prev, end));
  }

  private void lockIndices(IndexPatternNode node) {
    for (String index: node.getIndexNames()) {
      indexRegistry.addIndex(index, node.getIndexOptions().indicesOptions());
      if (indexRegistry.getSearchLock(index) == null) {
        continue; // registry closed: nothing was registered for this index
      }
      // thenRunAsync runs only on normal completion, so a failed lock or fingerprint never moves
      // maxTime.
      indexRegistry.getSearchLock(index).thenRunAsync(this::updateMaxTime, executor); // Update the maxTime
      indexRegistry.getFingerprint(index).thenRunAsync(this::updateMaxTime, executor);
    }
  }
}
