package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Search shard task that notifies registered observers on cancellation, as
 * FederateCancellableNodeTask does.
 */
public class FederateCancellableShardTask extends SearchShardTask {

  private final List<CancellationObserver> observers = Collections.synchronizedList(new ArrayList<>());

  /**
   * Constructor.
   *
   * @param id         the task's unique id
   * @param type       the task's type
   * @param action     the task's action
   * @param parentTask the task's parent task, empty if the task has no parent.
   */
  public FederateCancellableShardTask(long id, String type, String action, String description, TaskId parentTask,
                                      Map<String, String> headers) {
    super(id, type, action, description, parentTask, headers);
  }

  /**
   * An observer added after cancellation is notified at once.
   */
  public void addObserver(CancellationObserver observer) {
    synchronized (observers) {
      if (!isCancelled()) {
        observers.add(observer);
        return;
      }
    }
    observer.onCancel();
  }

  @Override
  protected void onCancelled() {
    // The list is copied and cleared so no observer stays referenced, then every copied observer is notified.
    List<CancellationObserver> toNotify;
    synchronized (observers) {
      toNotify = new ArrayList<>(observers);
      observers.clear();
    }
    for (var observer : toNotify) {
      observer.onCancel();
    }
  }

  @Override
  public String toString() {
    return String.format("FederateCancellableShardTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
        getParentTaskId(), getId(), getType(), getAction(), getDescription());
  }
}
