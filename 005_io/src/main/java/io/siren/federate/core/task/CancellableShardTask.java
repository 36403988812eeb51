package io.siren.federate.core.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Extension of {@link SearchShardTask} able to propagate cancel events to listeners or observers.
 */
public class CancellableShardTask extends SearchShardTask {

    /**
     * A synchronized list, because observers can be added on other threads while cancellation
     * proceeds.
     */
    private final List<CancelListener> observers = Collections.synchronizedList(new ArrayList<>());

    public CancellableShardTask(final long id, final String type, final String action,
                                final String description, final TaskId parentTaskId,
                                final Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    /**
     * Add a CancelListener listener
     * @param observer the listener to notify on cancellation
     */
    public void addObserver(final CancelListener observer) {
        // Checked and added under the list's lock. An observer registered after cancellation is
        // notified at once.
        synchronized (observers) {
            if (!isCancelled()) {
                observers.add(observer);
                return;
            }
        }
        observer.onCancel();
    }

    /**
     * Called when the task is cancelled and listeners are notified.
     */
    @Override
    protected void onCancelled() {
        final List<CancelListener> snapshot;
        synchronized (observers) {
            snapshot = new ArrayList<>(observers);
        }
        for (CancelListener observer : snapshot) {
            observer.onCancel();
        }
        // Cleared after notifying, so observers are not retained after cancellation.
        observers.clear();
    }

    @Override
    public String toString() {
        return String.format("FederateCancellableShardTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                this.getParentTaskId(), this.getId(), this.getType(), this.getAction(), this.getDescription());
    }
}
