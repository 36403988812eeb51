package io.siren.federate.core.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

/**
 * Extension of {@link CancellableTask} able to propagate cancel events to listeners or observers.
 */
public class CancellableNodeTask extends CancellableTask {

    /**
     * A synchronized list, because observers can be added on other threads while cancellation
     * proceeds.
     */
    private List<CancelListener> observers = Collections.synchronizedList(new ArrayList<>());

    public CancellableNodeTask(final long id, final String type, final String action,
                               final String description, final TaskId parentTaskId,
                               final Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }

    /**
     * The children of this task are not cancelled along with it, as each implementation
     * will determine how to be cancelled
     */
    @Override
    public boolean shouldCancelChildrenOnCancellation() {
        // With false, cancelling this task does not cancel its child tasks. Cleanup is left to the
        // observers.
        return false;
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
        for (CancelListener observer : new ArrayList<>(observers)) {
            observer.onCancel();
        }
        // Cleared after notifying, so observers are not retained after cancellation.
        observers.clear();
    }

    @Override
    public String toString() {
        return String.format("FederateCancellableNodeTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                this.getParentTaskId(), this.getId(), this.getType(), this.getAction(), this.getDescription());
    }

}
