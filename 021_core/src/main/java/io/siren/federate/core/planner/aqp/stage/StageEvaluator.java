/*
 * Base class for stage evaluators, where evaluate runs two steps in sequence. It gives the node
 * this evaluator's timestamp report, runs the subclass's prepare, and once that future completes,
 * runs execute and returns execute's response future. Subclasses reach the planner services, job
 * context and request context through the protected getters.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.report.TimestampReport;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Evaluates a {@link StageNode}.
 */
public abstract class StageEvaluator<N extends StageNode> {
    private final PlannerServices esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final TimestampReport accumulator;


    public StageEvaluator(PlannerServices esContext, JobContext jobContext, RequestContext requestContext) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        // Created once per evaluator, so every node evaluated by this instance is given the same
        // report.
        this.accumulator = new TimestampReport();
    }

    protected PlannerServices getEsContext() {
        return esContext;
    }

    protected JobContext getJobContext() {
        return jobContext;
    }

    protected RequestContext getRequestContext() {
        return requestContext;
    }

    public TimestampReport getAccumulator() {
        return accumulator;
    }

    /**
     * Prepares and then executes the {@link StageNode}.
     */
    public CompletableFuture<TaskNodeResponse> evaluate(N stageNode) {
        // Set before prepare starts, so the node already holds the report during both steps.
        stageNode.setAccumulator(accumulator);
        // If prepare completes exceptionally, thenCompose skips execute and the returned future
        // completes with that exception.
        return prepare(stageNode)
            .thenCompose(aVoid -> execute(stageNode));
    }

    /**
     * Prepares the {@link StageNode}.
     */
    public abstract CompletableFuture<Void> prepare(N stageNode);

    /**
     * Executes the {@link StageNode}.
     */
    public abstract CompletableFuture<TaskNodeResponse> execute(N stageNode);
}
