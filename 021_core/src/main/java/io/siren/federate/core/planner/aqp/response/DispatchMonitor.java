package io.siren.federate.core.planner.aqp.response;

/**
 * Monitor the ES requests dispatching
 */
public interface DispatchMonitor {

    /**
     * Triggered when a new ES request has been submitted
     */
    void onSubmitted();

    /**
     * Triggered when a new ES response has been received
     */
    void onCompleted();

    /**
     * Returns the number of requests in the queue
     */
    int queuedCount();

    /**
     * Returns the number of requests in flight
     */
    int activeCount();
}
