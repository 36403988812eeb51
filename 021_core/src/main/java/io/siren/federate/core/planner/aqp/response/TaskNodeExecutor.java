/*
 * Dispatches a task node's request and completes the node's future with a timed response or the
 * error. executeTask is the shared path: it calls onSubmitted, runs the request asynchronously and
 * calls onCompleted on a response, a failure or a synchronous throw, so the DispatchMonitor hooks
 * stay paired. NO_OP uses that path directly, while create builds a ThrottledDispatcher.
 */
package io.siren.federate.core.planner.aqp.response;

import io.siren.federate.core.planner.execution.task.TaskNodeException;
import io.siren.federate.core.planner.execution.task.TaskObserver;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;

public interface TaskNodeExecutor extends DispatchMonitor {

    void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture);

    default void executeTask(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        onSubmitted();
        // Wall-clock start taken before dispatch; the end time is taken when the response arrives,
        // and both go into the TimedResponse.
        long startTimestamp = System.currentTimeMillis();
        try {
            requestBuilder.execute(new ActionListener<ActionResponse>() {
                @Override
                public void onResponse(ActionResponse response) {
                    onCompleted();
                    // A future already completed exceptionally, for example cancelled elsewhere,
                    // is left as it is.
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.complete(new TaskNode.TimedResponse(response, startTimestamp, System.currentTimeMillis()));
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
        } catch (Throwable throwable) {
            // A throw while dispatching is wrapped in a TaskNodeException carrying that single
            // cause.
            onCompleted();
            if (!actionFuture.isCompletedExceptionally()) {
                actionFuture.completeExceptionally(new TaskNodeException(Collections.singletonList(throwable), "Execution of task node failed", throwable));
            }
        }
    }

    TaskNodeExecutor NO_OP = new NoOpTaskNodeExecutor();

    static TaskNodeExecutor create(int maxConcurrent, TaskObserver taskObserver) {
        return new ThrottledDispatcher(maxConcurrent, taskObserver);
    }
}
