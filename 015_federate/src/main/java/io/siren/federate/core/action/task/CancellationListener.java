/*
 * Callback that a federate task notifies when it is cancelled.
 */
package io.siren.federate.core.action.task;

public interface CancellationListener {
    public void onCancellation();
}
