/*
 * Node-level cancellable task that keeps a list of CancellationListener observers and calls each
 * of them once when the task is cancelled. addObserver and onCancelled guard the list with the
 * same lock, so an observer added after cancellation is called straight away instead of being
 * queued.
 */
package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Cancellable node task that notifies its registered listeners on cancellation.
 * Child tasks are not cancelled along with it.
 */
public class FederateCancellableNodeTask extends CancellableTask {

    private List<io.siren.federate.core.action.task.CancellationListener> observers = Collections.synchronizedList(new ArrayList<>());

    public FederateCancellableNodeTask(long id, String type, String action, String description, TaskId parentTaskId, Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    @Override
    public boolean shouldCancelChildrenOnCancellation() {
        return false;
    }

    public void addObserver(io.siren.federate.core.action.task.CancellationListener observer) {
        // The cancelled check and the add share the list lock with the snapshot in onCancelled, so
        // a late observer is not left in a list that will never be notified.
        synchronized (this.observers) {
            if (!isCancelled()) {
                this.observers.add(observer);
                return;
            }
        }

        // Called outside the lock so that a slow listener does not block other registrations.
        observer.onCancel();
    }

    @Override
    protected void onCancelled() {
        // Listeners are dropped when taken for notification, so a cancel notifies each of them once.
        List<io.siren.federate.core.action.task.CancellationListener> toNotify;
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
        return String.format("FederateCancellableNodeTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                getParentTaskId(), getId(), getType(), getAction(), getDescription());
    }

}
