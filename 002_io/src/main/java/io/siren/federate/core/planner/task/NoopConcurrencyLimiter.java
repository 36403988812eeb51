/*
 * A limiter that never blocks or notifies: acquire and release do nothing, and getInUse reports 0.
 */
package io.siren.federate.core.planner.task;

public class NoopConcurrencyLimiter extends ConcurrencyLimiter {

    public NoopConcurrencyLimiter() {
        super(0, null);
    }

    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }

}
