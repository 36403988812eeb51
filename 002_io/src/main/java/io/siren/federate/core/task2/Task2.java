package io.siren.federate.core.task2;

import io.siren.federate.core.executor.BoundedExecutor;

import java.util.concurrent.Callable;

/**
 *
 * A task that runs with a worker executor and produces a task report.
 *
 */
public abstract class Task2<E extends TaskReport> implements Callable {

    /**
     * The report of the task.
     *
     * Subclass should update it accordingly.
     */
    protected final E report;
    protected final BoundedExecutor workerExecutor;

    public Task2(E report, BoundedExecutor workerExecutor) {
        this.report = report;
        this.workerExecutor = workerExecutor;
    }


    /**
     * Executes the task. If successful, returns the task report.
     * Resources are always released afterwards.
     *
     * @return the task report
     */
    public E runTask() {
        try {
            prepare();
            process();
            return report;
        }
        finally {
            release();
        }
    }

    /**
     * Allocate DS that will be released in {@link #release()}.
     */
    protected abstract void prepare();

    /**
     * Does the work of the task.
     */
    protected abstract void process();

    /**
     * Releases resources: clears the queue of the worker executor.
     */
    protected void release() {
        workerExecutor.clearQueue();
    }

    /**
     * Implementing the {@link java.util.concurrent.Callable} interface.
     * This method will call {@link #runTask()}.
     *
     * @return the task report
     * @throws Exception
     */
    @Override
    public Object call() throws Exception {
        return runTask();
    }

}
