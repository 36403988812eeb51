/*
 * Dispatches each request at once through the shared executeTask path, with empty submit and
 * completion hooks and queued and active counts fixed at zero, so nothing is throttled.
 */
package io.siren.federate.core.planner.aqp.response;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionRequestBuilder;

class NoOpTaskNodeExecutor implements TaskNodeExecutor {
    @Override
    public void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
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
