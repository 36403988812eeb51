package io.siren.federate.core.task;

/**
 * Interface for tasks that can be cancelled
 */
public interface CancelListener {
    /**
     * Callback called when task is cancelled
     */
    void onCancel();
}
