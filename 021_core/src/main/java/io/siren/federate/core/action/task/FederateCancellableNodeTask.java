/*
 * Node-level cancellable task that holds cancellation observers and calls each of them when the
 * task is cancelled. An observer registered after cancellation is not stored but is called at
 * once. A lock on the observer list makes the cancelled check and the add a single step.
 */
package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Cancellable node task that notifies its observers when cancelled
 */
public class FederateCancellableNodeTask extends CancellableTask {

    /**
     * This list is also the monitor for `addObserver`, so registration and the cancelled check
     * happen under one lock.
     */
    private final List<CancellationObserver> observers = Collections.synchronizedList(new ArrayList<>());

    public FederateCancellableNodeTask(final long id, final String type, final String action, final String description, final TaskId parentTaskId,
            final Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    public void addObserver(final CancellationObserver observer) {
        synchronized (observers) {
            // When the task is already cancelled the observer is never stored; it is called after
            // the lock is released.
            if (!this.isCancelled()) {
                observers.add(observer);
                return;
            }
        }
        observer.onCancel();
    }

    @Override
    protected void onCancelled() {
        // Iterates a snapshot, so an observer that touches the list while running does not disturb
        // this loop; the list is then cleared so no observer is called twice.
        for (final CancellationObserver observer : new ArrayList<>(observers)) {
            observer.onCancel();
        }
        observers.clear();
    }

    @Override
    public String toString() {
        return String.format("FederateCancellableNodeTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                getParentTaskId(), getId(), getType(), getAction(), getDescription());
    }
}
