/*
 * Caps how many requests run at once. execute queues each request and tries to start one, and
 * every finish frees a slot and starts the next queued request. A request counts as active from
 * the moment pollNextRequest takes it, not from onStart. The inherited submit later calls onStart
 * and onFinish around the actual call, and this class forwards both to the observer.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;

class BoundedTaskLimiter implements ConcurrentTaskLimiter {

    private final TaskObserver observer;
    private final int concurrencyLimit;
    private final Queue<QueuedRequest> queue = new ConcurrentLinkedQueue<>();
    /**
     * Incremented only in pollNextRequest and decremented only in onFinish, so it counts requests
     * taken from the queue whose onFinish has not yet run.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);

    BoundedTaskLimiter(int maxConcurrent, TaskObserver taskObserver){
        concurrencyLimit = maxConcurrent;
        observer = taskObserver;
    }

    @Override
    public void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        queue.add(new QueuedRequest(requestBuilder, actionFuture));
        dispatchNext();
    }

    @Override
    public void onStart() {
        observer.onStart();
    }

    @Override
    public void onFinish() {
        observer.onEnd();
        // The slot is freed before dispatchNext so the next poll sees it; with a limit of 2 and 2
        // active, a finish drops the count to 1 and lets one queued request start.
        activeCount.decrementAndGet();
        dispatchNext();
    }

    @Override
    public int getPendingCount() {
        return queue.size();
    }

    @Override
    public int getRunningCount() {
        return activeCount.get();
    }

    private void dispatchNext(){
        pollNextRequest().ifPresent(entry -> submit(entry.request, entry.future));
    }

    /**
     * Synchronized so the check against the limit, the poll and the increment act as one step; the
     * request itself is sent by submit outside the lock.
     */
    private synchronized Optional<QueuedRequest> pollNextRequest(){
        if (activeCount.get() < concurrencyLimit){
            QueuedRequest entry = queue.poll();
            if (entry != null){
                activeCount.incrementAndGet();
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    private static class QueuedRequest {
        private final ActionRequestBuilder request;
        private final CompletableFuture<TaskNode.TimedResponse> future;
        private QueuedRequest(ActionRequestBuilder request, CompletableFuture<TaskNode.TimedResponse> future) {
            this.request = request;
            this.future = future;
        }
    }
}
