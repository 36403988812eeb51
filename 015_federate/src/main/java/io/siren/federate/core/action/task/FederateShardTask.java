/*
 * Search shard task that keeps a synchronized list of cancellation listeners and notifies them
 * when the task is cancelled. Broadcast requests and their shard requests create this task. A
 * listener added after cancellation is notified at once and not stored.
 */
package io.siren.federate.core.action.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.tasks.TaskId;

public class FederateShardTask extends SearchShardTask {
    private final List<io.siren.federate.core.action.task.CancellationListener> cancelListeners;

    public FederateShardTask(long id, String type, String action, String description, TaskId parentTaskId, Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
        cancelListeners = Collections.synchronizedList(new ArrayList<>());
    }

	public void addCancelListener(io.siren.federate.core.action.task.CancellationListener observer) {
		// Holding the list's own monitor makes the cancelled check and the add one step with
		// respect to other operations on the list.
		synchronized (cancelListeners) {
			if (!isCancelled()) {
				cancelListeners.add(observer);
				return;
			}
		}
		observer.onCancel();
		
	}
	
	/**
	 * Notifies over a snapshot copy so the loop does not walk the live list while other threads
	 * change it, then clears the list so listeners are not kept after cancellation.
	 */
	@Override
	 protected void onCancelled() {
        // Notify all listeners for cancellation
        for (io.siren.federate.core.action.task.CancellationListener observer : new ArrayList<>(cancelListeners)) {
            observer.onCancel();
        }
        // Clear the listeners.
        cancelListeners.clear();
    }

    @Override
    public String toString() {
        return String.format(
                "FederateCancellableShardTask(parent=%s, id=%s, type=%s, action=%s, description=%s)",
                getParentTaskId(),
                getId(),
                getType(),
                getAction(),
                getDescription()
        );
    }

}
