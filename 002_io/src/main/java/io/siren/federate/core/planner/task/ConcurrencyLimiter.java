/*
 * Bounds how many actions run at once with a semaphore of maxConcurrent permits, and tells the
 * observer when each admitted action starts and ends. Each acquire must be paired with exactly one
 * release.
 */
package io.siren.federate.core.planner.task;

import java.util.concurrent.Semaphore;

public class ConcurrencyLimiter {

    private final int maxConcurrent;

    private final java.util.concurrent.Semaphore semaphore;

    private final TaskLifecycle taskObserver;

    public ConcurrencyLimiter(final int maxConcurrentActions, final TaskLifecycle observer) {
        this.maxConcurrent = maxConcurrentActions;
        this.semaphore = new Semaphore(maxConcurrentActions);
        this.taskObserver = observer;
    }

    public void acquire() throws InterruptedException {
        semaphore.acquire();
        taskObserver.onStart();
    }

    public void release() {
        taskObserver.onEnd();
        semaphore.release();
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public int getQueueLength() {
        return semaphore.getQueueLength();
    }

    public int getInUse() {
        // Counts permits currently taken. For example, with 4 permits and 1 available, 3 are in
        // use.
        return maxConcurrent - semaphore.availablePermits();
    }

}
