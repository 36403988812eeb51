/*
 * Models a task that sends one request, has no relation and depends on no other task. Execution
 * passes an already completed future to executeTask and then collects the result with an empty
 * array of child futures.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionRequestBuilder;

/**
 * A task node without a relation and without children.
 * 
 */
public class NoChildTaskNode extends TaskNode {

    public NoChildTaskNode(JobContext jobContext, ActionRequestBuilder requestBuilder) {
        // No relation is passed; getRelation below refuses every call.
        super(null, jobContext, requestBuilder);
    }

    @Override
    public FederatePhysicalNode getRelation() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected CompletableFuture<TaskNodeResponse> startExecution(ExecutorService executorService,
            PlannerServices esContext) {
        // The first argument is an already completed future with a null value, so there is no
        // earlier result to wait for.
        CompletableFuture<TimedResponse> taskFuture = executeTask(CompletableFuture.completedFuture(null),
                executorService);
        @SuppressWarnings("unchecked")
        CompletableFuture<TaskNodeResponse>[] childrenFutures = new CompletableFuture[0];
        return collectResponse(taskFuture, childrenFutures, executorService);
    }
}
