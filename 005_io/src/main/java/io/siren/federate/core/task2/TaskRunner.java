/*
 * Runs a task in two steps, prepare and then doWork, and returns the report that the subclass
 * filled in. call delegates to execute, so a runner can be submitted to an executor as a Callable.
 * In every case the finally block resets the executor's per-thread queue, when the executor uses
 * one.
 */
package io.siren.federate.core.task2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.elasticsearch.common.util.concurrent.PerThreadBoundedQueue;

public abstract class TaskRunner<E extends TaskReport> implements Callable {
    
    protected final E report;
    protected final ExecutorService executor;
    
    public TaskRunner(E report, ExecutorService workerExecutor) {
        this.report = report;
        this.executor = workerExecutor;
    }
    
    /**
     * An exception from prepare skips doWork and propagates to the caller, and drainQueue still
     * runs in both cases.
     */
    public E execute() {
        try {
            prepare();
            
            doWork();
            
            return report;
            
        } finally {
            drainQueue();
        }
    }
    
    protected abstract void prepare();
    protected abstract void doWork();
    
    protected void drainQueue() {
        // Acts only when the executor is a ThreadPoolExecutor whose queue is a PerThreadBoundedQueue.
        // Otherwise it does nothing.
        if (executor instanceof ThreadPoolExecutor) {
            BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)executor).getQueue();
            if (queue instanceof PerThreadBoundedQueue) {
                ((PerThreadBoundedQueue) queue).resetCurrentThreadQueue();
            }
        }
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }
}
