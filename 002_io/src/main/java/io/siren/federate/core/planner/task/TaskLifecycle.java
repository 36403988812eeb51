/*
 * Optional start and end hooks whose default implementations do nothing.
 */
package io.siren.federate.core.planner.task;

public interface TaskLifecycle {
    default void onStart() {
    }

    default void onEnd() {
    }
}
