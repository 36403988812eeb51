/*
 * Callback run by TupleCollectorManager.cancel and implemented by collectors and upload queues.
 */
package io.siren.federate.core.tuple.manager;

public interface CancelListener {
    void cancel();
}
