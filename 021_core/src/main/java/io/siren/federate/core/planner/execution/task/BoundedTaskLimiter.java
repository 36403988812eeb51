/*
 * Caps how many task node requests run at once. dispatch queues each request, and a queued request
 * starts only while fewer than maxConcurrent are in flight. executeTask, inherited from
 * TaskLimiter, calls back onSubmitted and onCompleted, which forward to the TaskObserver.
 * onCompleted also frees a slot and starts the next queued request, so each dispatch or completion
 * starts at most one entry. The pending queue and the inFlight counter are shared by every
 * dispatching and completing thread.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Limit the number of task node requests that can be executed concurrently
 */
class BoundedTaskLimiter implements TaskLimiter {

    private final TaskObserver observer;
    private final int maxConcurrent;
    private final Queue<PendingTask> pending = new ConcurrentLinkedQueue<>();
    /**
     * Counts requests taken from the queue and not yet completed. It is raised only inside
     * pollNext and lowered only in onCompleted.
     */
    private final AtomicInteger inFlight = new AtomicInteger(0);

    BoundedTaskLimiter(int maxConcurrent, TaskObserver taskObserver) {
        this.maxConcurrent = maxConcurrent;
        this.observer = taskObserver;
    }

    @Override
    public void dispatch(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
        pending.add(new PendingTask(requestBuilder, actionFuture));
        drainQueue();
    }

    @Override
    public void onSubmitted() {
        observer.onTaskStart();
    }

    @Override
    public void onCompleted() {
        observer.onTaskEnd();
        inFlight.decrementAndGet();
        drainQueue();
    }

    @Override
    public int queuedCount() {
        return pending.size();
    }

    @Override
    public int activeCount() {
        return inFlight.get();
    }

    private void drainQueue() {
        pollNext().ifPresent(entry -> {
            executeTask(entry.requestBuilder, entry.actionFuture);
        });
    }

    /**
     * Synchronized so the check and the increment happen as one step: with maxConcurrent 2 and one
     * request in flight, two racing callers cannot both pass and reach 3. A maxConcurrent of zero
     * or less leaves every request queued forever.
     */
    private synchronized Optional<PendingTask> pollNext() {
        if (inFlight.get() < maxConcurrent) {
            final var entry = pending.poll();
            if (entry != null) {
                inFlight.incrementAndGet();
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    private static class PendingTask {
        private final ActionRequestBuilder requestBuilder;
        private final CompletableFuture<TaskNode.TaskResult> actionFuture;

        private PendingTask(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
            this.requestBuilder = requestBuilder;
            this.actionFuture = actionFuture;
        }
    }
}
