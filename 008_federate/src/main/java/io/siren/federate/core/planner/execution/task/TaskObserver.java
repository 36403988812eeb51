package io.siren.federate.core.planner.execution.task;

/**
 * Hooks called when a bounded limiter starts or ends a request. Both default to doing nothing.
 */
public interface TaskObserver {

    public default void onStart(){
        // nothing to do
    }

    public default void onEnd(){
        // nothing to do
    }
}
