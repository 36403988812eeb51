/*
 * Base for stage evaluators. evaluate profiles the node, runs the synchronous execute step, and
 * then returns the future from executeAsync, so subclasses can prepare state in execute that
 * executeAsync reads later. It also gives subclasses the planner, job and request contexts passed
 * at construction.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.dot.Profiler;
import io.siren.federate.core.planner.response.NodeResponse;

import java.util.concurrent.CompletableFuture;

public abstract class StageEvaluator<N extends StageNode> {
    private final PlannerContext esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    /**
     * Each evaluator instance creates its own profiler, so timings and reports stay separate per
     * evaluator.
     */
    private final Profiler profiler;

    public StageEvaluator(
            PlannerContext esContext,
            JobContext jobContext,
            RequestContext requestContext) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.profiler = new Profiler();
    }

    protected PlannerContext getPlannerContext() {
        return esContext;
    }

    protected JobContext getJobContext() {
        return jobContext;
    }

    protected RequestContext getRequestContext() {
        return requestContext;
    }

    public Profiler getProfiler() {
        return profiler;
    }

    /**
     * execute runs on the calling thread before executeAsync, so an exception it throws propagates
     * before any future is returned.
     */
    public CompletableFuture<NodeResponse> evaluate(N stageNode) {
        stageNode.profile(profiler);
        execute(stageNode);
        return executeAsync(stageNode);
    }

    public abstract void execute(N stageNode);

    public abstract CompletableFuture<NodeResponse> executeAsync(N stageNode);
}
