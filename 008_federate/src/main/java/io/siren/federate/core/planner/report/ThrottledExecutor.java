/*
 * Limits how many requests run at once: execute queues each request, and a request is submitted
 * only while fewer than maxConcurrent are in flight. Each finish lowers the in-flight count and
 * starts at most one queued request. With a limit of 2, a third call waits in the queue until one
 * of the first two completes. Start and end events are passed on to the TaskObserver.
 */
package io.siren.federate.core.planner.report;

import io.siren.federate.core.planner.execution.task.TaskObserver;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;

class ThrottledExecutor implements RequestExecutor {

    private final TaskObserver taskObserver;
    private final int maxConcurrent;
    private final Queue<PendingRequest> pending;
    private final AtomicInteger inFlight = new AtomicInteger(0);

    ThrottledExecutor(int maxConcurrent, TaskObserver taskObserver) {
        this.pending = new ConcurrentLinkedQueue<>();
        this.maxConcurrent = maxConcurrent;
        this.taskObserver = taskObserver;
    }

    @Override
    public void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        pending.add(new PendingRequest(requestBuilder, actionFuture));
        drainPending();
    }

    @Override
    public void onStart() {
        taskObserver.onStart();
    }

    @Override
    public void onFinish() {
        taskObserver.onEnd();
        // Decrements before draining, so the freed slot is open to the next queued request.
        inFlight.decrementAndGet();
        drainPending();
    }

    @Override
    public int getPendingCount() {
        return pending.size();
    }

    @Override
    public int getRunningCount() {
        return inFlight.get();
    }

    private void drainPending() {
        pollPending().ifPresent(entry -> submit(entry.request, entry.future));
    }

    /**
     * Synchronized so that the capacity check, the poll and the increment happen as one step
     * across concurrent drains. With a maxConcurrent of zero or less, nothing is ever polled.
     */
    private synchronized Optional<PendingRequest> pollPending() {
        PendingRequest entry;
        if (inFlight.get() < maxConcurrent && (entry = pending.poll()) != null) {
            inFlight.incrementAndGet();
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    private static class PendingRequest {
        private final ActionRequestBuilder request;
        private final CompletableFuture<TaskNode.TimedResponse> future;

        private PendingRequest(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
            this.request = requestBuilder;
            this.future = actionFuture;
        }
    }
}
