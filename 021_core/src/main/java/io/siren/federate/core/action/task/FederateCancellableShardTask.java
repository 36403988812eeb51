/*
 * Shard-level search task with the same cancellation observer handling as the node task. Observers
 * added before cancellation are stored, and all stored observers are called from a copy of the
 * list when the task is cancelled, then the list is cleared. Observers added after cancellation
 * are called immediately instead of stored.
 */
package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Cancellable shard task that notifies its observers when cancelled
 */
public class FederateCancellableShardTask extends SearchShardTask {

    /**
     * The list doubles as the lock in `addObserver`, so checking whether the task is cancelled and
     * storing the observer cannot be split by a cancel.
     */
    private final List<CancellationObserver> observers = Collections.synchronizedList(new ArrayList<>());

    public FederateCancellableShardTask(final long id, final String type, final String action, final String description, final TaskId parentTaskId,
            final Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    public void addObserver(final CancellationObserver observer) {
        synchronized (observers) {
            if (!this.isCancelled()) {
                observers.add(observer);
                return;
            }
        }
        // Runs outside the lock, so an observer doing slow work does not block other
        // registrations.
        observer.onCancel();
    }

    @Override
    protected void onCancelled() {
        // The copy taken from the synchronized list is a consistent snapshot; clearing afterwards
        // prevents repeated calls.
        for (final CancellationObserver observer : new ArrayList<>(observers)) {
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
