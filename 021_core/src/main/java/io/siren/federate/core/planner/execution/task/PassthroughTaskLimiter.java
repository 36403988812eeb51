/*
 * Runs each dispatched request at once through executeTask, with no queue or cap. The submit and
 * complete callbacks do nothing, so the queued and active counts are always reported as zero.
 */
package io.siren.federate.core.planner.execution.task;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionRequestBuilder;

class PassthroughTaskLimiter implements TaskLimiter {

    @Override
    public void dispatch(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
        executeTask(requestBuilder, actionFuture);
    }

    @Override
    public void onSubmitted() {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public int queuedCount() {
        return 0;
    }

    @Override
    public int activeCount() {
        return 0;
    }
}
