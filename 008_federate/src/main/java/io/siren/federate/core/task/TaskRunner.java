/*
 * Runs one task body on the calling thread: executeTask calls prepare and then run, returns the
 * report they filled in, and calls onFinished whether they succeed or throw. As a Callable it can
 * be submitted to an executor, with call delegating to executeTask.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.threadqueue.PerThreadBoundedQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provide the methods that need to be implemented by a concrete task
 * to execute the task and produce the report
 *
 */
public abstract class TaskRunner<E extends TaskReport> implements Callable {

    protected final E report;
    protected final ExecutorService workerExecutor;

    public TaskRunner(final E report, ExecutorService workerExecutor){
        this.report = report;
        this.workerExecutor = workerExecutor;
    }


    public E executeTask() {
        try {
            prepare();
            run();
            return report;
        } finally {
            onFinished();
        }
    }

    protected abstract void prepare();
    protected abstract void run();

    protected void onFinished(){
        // Only a ThreadPoolExecutor whose queue is a PerThreadBoundedQueue gets clearThreadQueue
        // called; any other executor is left alone.
        if(workerExecutor instanceof ThreadPoolExecutor) {
            BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) workerExecutor).getQueue();
            if(queue instanceof PerThreadBoundedQueue){
                ((PerThreadBoundedQueue) queue).clearThreadQueue();
            }
        }

    }

    @Override
    public Object call() throws Exception {
        return executeTask();
    }

}
