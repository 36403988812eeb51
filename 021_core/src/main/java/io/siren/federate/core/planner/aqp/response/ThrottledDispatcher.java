/*
 * Caps how many requests run at once. execute always enqueues, and requests leave the queue only
 * while the in-flight count is below maxConcurrent. onCompleted frees a slot and pulls the next
 * queued request, so the queue drains as earlier requests finish. onSubmitted and onCompleted also
 * report task start and end to the observer.
 */
package io.siren.federate.core.planner.aqp.response;

import io.siren.federate.core.planner.execution.task.TaskObserver;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;

/**
 * The throttled dispatcher performs concurrency capping, queuing the requests beyond a maximum number of
 * concurrent requests
 */
class ThrottledDispatcher implements TaskNodeExecutor {

    private final TaskObserver observer;
    private final int maxConcurrent;

    private final Queue<QueuedRequest> queue = new ConcurrentLinkedQueue<>();

    /**
     * Counts requests taken from the queue and not yet reported through onCompleted; it is raised
     * when polling, not in onSubmitted.
     */
    private final AtomicInteger inFlightCount = new AtomicInteger(0);


    ThrottledDispatcher(int maxConcurrent, TaskObserver taskObserver) {
        this.maxConcurrent = maxConcurrent;
        this.observer = taskObserver;
    }


    @Override
    public void execute(
            ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        // Enqueuing before polling keeps arrival order even when a slot is free.
        queue.add(new QueuedRequest(requestBuilder, actionFuture));
        dispatchNext();
    }

    @Override
    public void onSubmitted() {
        observer.onTaskStart();
    }


    @Override
    public void onCompleted() {
        observer.onTaskEnd();
        // With maxConcurrent 2 and a third request queued, completing one drops the count to 1 and
        // the call below dispatches the third.
        inFlightCount.decrementAndGet();
        dispatchNext();
    }

    @Override
    public int queuedCount() {
        return queue.size();
    }

    @Override
    public int activeCount() {
        return inFlightCount.get();
    }

    private void dispatchNext() {
        // At most one request leaves the queue per call.
        pollNextRequest().ifPresent(entry -> this.executeTask(entry.request, entry.future));
    }

    /**
     * Synchronized so the capacity check and the increment happen together; two threads cannot
     * both take the last free slot.
     */
    private synchronized Optional<QueuedRequest> pollNextRequest() {
        final QueuedRequest entry;
        if (inFlightCount.get() < maxConcurrent && (entry = queue.poll()) != null) {
            inFlightCount.incrementAndGet();
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    private static class QueuedRequest {
        private final ActionRequestBuilder request;
        private final CompletableFuture<TaskNode.TimedResponse> future;

        private QueuedRequest(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
            this.request = requestBuilder;
            this.future = actionFuture;
        }
    }

}
