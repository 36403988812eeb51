package io.siren.federate.core.io.upload;

/**
 * Notified on cancellation; AbstractCollectorManager.cancel2 calls every registered one.
 */
public interface CancelListener {

    void onCancel();
}
