/*
 * Shard-level search task that lets code register CancellationListener observers and calls each of
 * them once when the task is cancelled. Registering after cancellation runs the listener
 * immediately rather than storing it.
 */
package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Shard task that notifies its registered listeners on cancellation.
 */
public class FederateCancellableShardTask extends SearchShardTask {

    private final List<io.siren.federate.core.action.task.CancellationListener> observers = Collections.synchronizedList(new ArrayList<>());

    public FederateCancellableShardTask(long id, String type, String action, String description, TaskId parentTaskId, Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    public void addObserver(io.siren.federate.core.action.task.CancellationListener observer) {
        // Shares the list lock with the snapshot in onCancelled, so an observer is either captured
        // there or sees the task already cancelled and runs below.
        synchronized (this.observers) {
            if (!isCancelled()) {
                this.observers.add(observer);
                return;
            }
        }

        observer.onCancel();
    }

    @Override
    protected void onCancelled() {
        final List<io.siren.federate.core.action.task.CancellationListener> snapshot;
        // Listeners are taken and dropped together before being notified, so a cancel notifies each of them once.
        synchronized (observers) {
            snapshot = new ArrayList<>(observers);
            observers.clear();
        }
        for (var observer : snapshot) {
            // Listeners run after the lock is released, so one that registers another observer or
            // blocks does not hold up addObserver.
            observer.onCancel();
        }
    }

    @Override
    public String toString() {
        return String.format("FederateCancellableShardTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                getParentTaskId(), getId(), getType(), getAction(), getDescription());
    }

}
