/*
 * Runs a task to completion and returns its report; it can be called directly or handed to an
 * executor as a Callable. Subclasses do the work in runTask and finish in onComplete, after which
 * the worker executor's queue is tidied whatever the outcome.
 */
package io.siren.federate.core.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.elasticsearch.common.util.concurrent.a;

public abstract class TaskRunner<E extends TaskReport> implements Callable {
    protected final E report;
    protected final ExecutorService workerExecutor;

    public TaskRunner(E report, ExecutorService workerExecutor) {
        this.report = report;
        this.workerExecutor = workerExecutor;
    }

    public E execute() {
        // onComplete runs only if runTask returns normally; cleanupQueue runs in every case, and
        // exceptions from either step still propagate to the caller.
        try {
            runTask();
            onComplete();
            return report;
        } finally {
            cleanupQueue();
        }
    }

    protected abstract void runTask();
    protected abstract void onComplete();

    protected void cleanupQueue() {
        // Acts only when the executor is a ThreadPoolExecutor whose queue is of the imported a
        // type; any other executor or queue is left untouched.
        if (workerExecutor instanceof ThreadPoolExecutor) {
            BlockingQueue<Runnable> queue=((ThreadPoolExecutor)workerExecutor).getQueue();
            if (queue instanceof a) {
                ((a)queue).a();
            }
        }
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }

}
