/*
 * Supplies worker threads to a ForkJoinPool. Each thread is a PoolWorkerThread, a subclass that
 * adds nothing to ForkJoinWorkerThread, bound to the pool passed to newThread.
 */
package io.siren.federate.core.executor;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A {@link ForkJoinPool.ForkJoinWorkerThreadFactory} that creates plain {@link ForkJoinWorkerThread}s
 * for the given pool.
 */
public class WorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
    static final class PoolWorkerThread extends ForkJoinWorkerThread {
        protected PoolWorkerThread(ForkJoinPool pool) {
            super(pool);
        }
    }

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool forkJoinPool) {
        return new PoolWorkerThread(forkJoinPool);
    }
}
