package io.siren.federate.core.io.upload;

/**
 * Notified on cancellation; AbstractCollectorManager.notifyCancelListeners calls every registered one.
 */
public interface CancelListener {

    void onCancel();
}
