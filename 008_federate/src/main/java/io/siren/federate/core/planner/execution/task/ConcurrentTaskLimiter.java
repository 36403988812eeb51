/*
 * Runs task node requests under a concurrency policy. execute decides when a request goes, and the
 * shared submit runs it, bracketing the call with onStart and onFinish. submit then completes the
 * caller's future with a TimedResponse or an exception. create builds the bounded variant, and
 * passThrough is one shared instance that runs every request at once.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import io.siren.federate.core.planner.report.ExecutionMonitor;
import io.siren.federate.core.planner.task.TaskNodeException;

public interface ConcurrentTaskLimiter extends ExecutionMonitor {

    void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture);

    public default void submit(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture){
        onStart();
        // The start time is taken after onStart, so the recorded span covers only the request; the
        // stop time is read when the response arrives.
        long startTimestamp = System.currentTimeMillis();
        try {
            requestBuilder.execute(new ActionListener<ActionResponse>() {
                @Override
                public void onResponse(ActionResponse actionResponse) {
                    onFinish();
                    // The future is completed only if it has not already failed; a future that
                    // already completed normally ignores complete anyway.
                    if (!actionFuture.isCompletedExceptionally()){
                        actionFuture.complete(new TaskNode.TimedResponse(actionResponse, startTimestamp, System.currentTimeMillis()));
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    onFinish();
                    if (!actionFuture.isCompletedExceptionally()){
                        actionFuture.completeExceptionally(e);
                    }
                }
            });
        }catch(Throwable e){
            onFinish();
            if (!actionFuture.isCompletedExceptionally()){
                actionFuture.completeExceptionally(new TaskNodeException(Collections.singletonList(e),
                        "Execution of task node failed", e));
            }
        }
    }

    public static ConcurrentTaskLimiter create(int maxConcurrent, TaskObserver taskObserver){
        return new BoundedTaskLimiter(maxConcurrent, taskObserver);
    }

    public static ConcurrentTaskLimiter passThrough = new PassThroughTaskLimiter();

}
