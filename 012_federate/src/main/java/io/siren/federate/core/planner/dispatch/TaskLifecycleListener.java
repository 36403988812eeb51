/*
 * Task start and finish hooks, both no-ops by default.
 */
package io.siren.federate.core.planner.dispatch;

public interface TaskLifecycleListener {

    default void onStart() {
        // NOOP
    }

    default void onFinish() {
        // NOOP
    }
}
