/*
 * Callback implemented by components that must react when collection is cancelled.
 */
package io.siren.federate.core.io.collector;

public interface CancelListener {

  /**
   * Handles cancellation.
   */
  void onCancel();

}
