/*
 * Notified as a limited task starts and ends; both hooks default to doing nothing.
 */
package io.siren.federate.core.planner.execution.task;

public interface TaskObserver {

    default void onTaskStart() {
    }

    default void onTaskEnd() {
    }

}
