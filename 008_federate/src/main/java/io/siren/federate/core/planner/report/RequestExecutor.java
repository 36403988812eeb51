/*
 * Defines how planner task requests are executed and tracked. execute decides when a request runs,
 * and the shared submit helper runs it: it reports start and finish to the ExecutionMonitor hooks
 * and settles the caller's future with a timed response or an error. DEFAULT submits at once,
 * while create returns a throttled executor.
 */
package io.siren.federate.core.planner.report;

import io.siren.federate.core.planner.task.TaskNodeException;
import io.siren.federate.core.planner.execution.task.TaskObserver;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;

public interface RequestExecutor extends ExecutionMonitor {

    void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture);

    /**
     * Calls onFinish once on each path (response, failure, or a synchronous throw from execute),
     * so throttling counters stay balanced. A future already completed exceptionally, such as a
     * cancelled one, is left as it is. A synchronous throw is wrapped in TaskNodeException. The
     * timed response records start and end as milliseconds since the epoch.
     */
    default void submit(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        onStart();
        final long startTimestamp = System.currentTimeMillis();
        try {
            requestBuilder.execute(new ActionListener<ActionResponse>() {
                @Override
                public void onResponse(ActionResponse response) {
                    onFinish();
                    // skip completion if the future is already completed exceptionally
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.complete(new TaskNode.TimedResponse(response, startTimestamp, System.currentTimeMillis()));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    onFinish();
                    // skip completion if the future is already completed exceptionally
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.completeExceptionally(e);
                    }
                }
            });
        } catch (Throwable throwable) {
            onFinish();
            // skip completion if the future is already completed exceptionally
            if (!actionFuture.isCompletedExceptionally()) {
                actionFuture.completeExceptionally(new TaskNodeException(Collections.singletonList(throwable), "Execution of task node failed", throwable));
            }
        }
    }

    RequestExecutor DEFAULT = new DirectExecutor();

    static RequestExecutor create(int maxConcurrent, TaskObserver taskObserver) {
        return new ThrottledExecutor(maxConcurrent, taskObserver);
    }
}
