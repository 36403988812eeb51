/*
 * Callback run when a federate task it is registered on is cancelled.
 */
package io.siren.federate.core.action.task;

public interface CancellationListener {

    void onCancel();
}
