/*
 * Callback run by federate cancellable tasks when they are cancelled, or at once if already.
 */
package io.siren.federate.core.action.task;

public interface CancellationObserver {
    void onCancel();
}
