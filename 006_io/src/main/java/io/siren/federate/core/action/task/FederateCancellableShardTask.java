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
   * An observer added after cancellation is notified at once; one added while onCancelled runs may
   * get onCancel twice.
   */
  public void addObserver(CancellationObserver observer) {
    observers.add(observer);
    if (isCancelled()) {
      observer.onCancel();
    }
  }

  @Override
  protected void onCancelled() {
    // Every observer is notified, then the list is cleared so no observer stays referenced.
    for (var observer : observers) {
      observer.onCancel();
    }
    observers.clear();
  }

  @Override
  public String toString() {
    return String.format("FederateCancellableShardTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
        getParentTaskId(), getId(), getType(), getAction(), getDescription());
  }
}
