/*
 * Base for evaluating one stage node with the Elasticsearch, job and request contexts. Each
 * evaluator owns one TimestampReport, made at construction, and hands it to every node it
 * evaluates.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.report.TimestampReport;
import io.siren.federate.core.planner.job.task.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;

public abstract class StageEvaluator<N extends StageNode> {

    private final EsContext esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final TimestampReport evaluationContext;

    public StageEvaluator(EsContext esContext, JobContext jobContext, RequestContext requestContext) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.evaluationContext = new TimestampReport();
    }

    protected EsContext getEsContext() {
        return esContext;
    }

    protected JobContext getJobContext() {
        return jobContext;
    }

    protected RequestContext getRequestContext() {
        return requestContext;
    }

    public TimestampReport getEvaluationContext() {
        return evaluationContext;
    }

    /**
     * Order matters here: the node gets the report first, then the synchronous evaluateStage runs,
     * and only after that is evaluateAsync called for the future. An exception from evaluateStage
     * is thrown to the caller rather than returned in a future.
     */
    public CompletableFuture<TaskNodeResponse> evaluate(N stageNode) {
        stageNode.setEvaluationContext(evaluationContext);
        evaluateStage(stageNode);
        return evaluateAsync(stageNode);
    }

    public abstract void evaluateStage(N stageNode);
    public abstract CompletableFuture<TaskNodeResponse> evaluateAsync(N stageNode);

}
