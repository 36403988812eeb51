/*
 * Defines how task node requests are handed off for execution and tracked. Implementations decide
 * when dispatch calls executeTask, which wraps the request so that each outcome ends in
 * onCompleted and settles the caller's future with a TaskResult or an exception.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import io.siren.federate.core.planner.aqp.response.DispatchMonitor;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;

public interface TaskLimiter extends DispatchMonitor {

    void dispatch(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture);

    default void executeTask(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
        // onSubmitted runs before the request is sent. Each of the three exit paths below calls
        // onCompleted before touching the future, so a limiter slot is freed before any stage
        // chained on the future runs.
        onSubmitted();
        final var startTimestamp = System.currentTimeMillis();

        try {
            requestBuilder.execute(new ActionListener<ActionResponse>() {
                @Override
                public void onResponse(ActionResponse response) {
                    onCompleted();
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.complete(new TaskNode.TaskResult(response, startTimestamp, System.currentTimeMillis()));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    onCompleted();
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.completeExceptionally(e);
                    }
                }
            });
        } catch (Throwable t) {
            // Covers a throw from execute itself, wrapping the cause in a TaskNodeException.
            onCompleted();
            if (!actionFuture.isCompletedExceptionally()) {
                actionFuture.completeExceptionally(new TaskNodeException(Collections.singletonList(t), "Execution of task node failed", t));
            }
        }
    }

    static TaskLimiter create(int maxConcurrent, TaskObserver taskObserver) {
        return new BoundedTaskLimiter(maxConcurrent, taskObserver);
    }

    TaskLimiter UNLIMITED = new PassthroughTaskLimiter();
}
