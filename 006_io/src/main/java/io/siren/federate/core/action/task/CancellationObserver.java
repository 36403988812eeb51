/*
 * Callback that the cancellable tasks run when they are cancelled, or at once if it is added after
 * cancellation.
 */
package io.siren.federate.core.action.task;

public interface CancellationObserver {

  void onCancel();
}
