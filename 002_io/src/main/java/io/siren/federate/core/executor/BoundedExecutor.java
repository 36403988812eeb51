/*
 * Limits how many submitted tasks run at once on a delegate ExecutorService. Each execute call
 * puts the task in a queue, and drainQueue then takes a permit from a semaphore sized to the
 * concurrency limit. With that permit it hands at most one queued task to the delegate. The task
 * is wrapped so that, when it ends, its permit is returned and the queue is drained again. Each
 * running task therefore holds one permit, and queued tasks start only as running ones finish.
 */
package io.siren.federate.core.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.elasticsearch.common.util.concurrent.ConcurrentCollections;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;

/**
 * A wrapper for an {@link ExecutorService} that runs at most {@code size} tasks at a time and queues the others.
 * <p/>
 * The queue is bounded by {@code queueCapacity} when it is not negative; tasks that do not fit are rejected.
 */
public class BoundedExecutor implements Executor {

    private final ExecutorService delegate;
    private final Semaphore permits;
    private final BlockingQueue<Runnable> queue;
    private final String name;

    /**
     * A negative queueCapacity gives an unbounded queue. Otherwise offer fails once queueCapacity
     * tasks are waiting. For example, with size 2 and capacity 10, the third and later tasks wait,
     * and a thirteenth submission is rejected while all twelve are still pending.
     */
    public BoundedExecutor(String name, int size, final int queueCapacity, final ExecutorService executorService) {
        this.name = name;
        this.delegate = executorService;
        //Todo: Check if we should use a fair Semaphore or not
        this.permits = new Semaphore(size);
        if (queueCapacity < 0) {
            queue = ConcurrentCollections.newBlockingQueue();
        } else {
            queue = new SizeBlockingQueue<>(ConcurrentCollections.<Runnable>newBlockingQueue(), queueCapacity);
        }
    }

    @Override
    public void execute(Runnable command) {
        // The task is queued before any permit is checked, so it may be started by this call or
        // later by whichever running task finishes next.
        if (!queue.offer(command)) {
            throw new EsRejectedExecutionException("rejected execution of " + command + " on " + this);
        } else {
            drainQueue();
        }
    }

    /**
     * Synchronizing keeps taking a permit and polling one task together. When the queue turns out
     * to be empty, the permit is returned at once so that it is not lost.
     */
    private synchronized void drainQueue() {
        if (this.permits.tryAcquire()) {
            final Runnable task = queue.poll();
            if (task != null) {
                delegate.execute(new ReleasingRunnable(task));
            } else {
                this.permits.release();
            }
        }
    }

    /**
     * Only waiting tasks are dropped; tasks already handed to the delegate keep running.
     */
    public void clearQueue() {
        queue.clear();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('[');
        sb.append(name).append(", ");
        // The capacity is printed only for a bounded queue.
        if (queue instanceof SizeBlockingQueue) {
            SizeBlockingQueue queue = (SizeBlockingQueue) this.queue;
            sb.append("queue capacity = ").append(queue.capacity()).append(']');
        }
        return sb.toString();
    }

    private class ReleasingRunnable implements Runnable {

        private final Runnable task;

        private ReleasingRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // The permit is released before draining so that the next queued task can take it.
                // Doing both in finally frees the slot even when the task throws.
                permits.release();
                drainQueue();
            }
        }
    }
}
