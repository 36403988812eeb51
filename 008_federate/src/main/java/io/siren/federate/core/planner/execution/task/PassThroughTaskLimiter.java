/*
 * Runs every request at once through submit, with no queue, so it reports zero pending and zero
 * running, and its start and finish hooks do nothing.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionRequestBuilder;

class PassThroughTaskLimiter implements ConcurrentTaskLimiter {

    @Override
    public void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        submit(requestBuilder, actionFuture);
    }

    @Override
    public int getPendingCount() {
        return 0;
    }

    @Override
    public int getRunningCount() {
        return 0;
    }

    @Override
    public void onStart() {
        // nothing to do
    }

    @Override
    public void onFinish() {
        // nothing to do
    }
}
