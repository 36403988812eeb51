/*
 * Submits each request as soon as execute is called, with no queue and no concurrency limit. Its
 * monitor hooks do nothing, and it reports zero pending and zero running requests.
 */
package io.siren.federate.core.planner.report;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionRequestBuilder;

class DirectExecutor implements RequestExecutor {

    @Override
    public void execute(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TimedResponse> actionFuture) {
        submit(requestBuilder, actionFuture);
    }

    @Override
    public void onStart() {
        // no op
    }

    @Override
    public void onFinish() {
        // no op
    }

    @Override
    public int getPendingCount() {
        return 0;
    }

    @Override
    public int getRunningCount() {
        return 0;
    }
}
