/*
 * Base class for objects that evaluate one kind of stage node using the planner, job and request
 * contexts. evaluate attaches this evaluator's own StageTimestampReport to the node, then calls
 * prepare and then execute, and returns execute's future. Subclasses supply those two steps.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.report.TaskNodeResponse;
import io.siren.federate.core.planner.plan.report.StageTimestampReport;

import java.util.concurrent.CompletableFuture;

public abstract class StageEvaluator<N extends StageNode> {
  private final PlannerContext esContext;
  private final JobContext jobContext;
  private final RequestContext requestContext;
  private final StageTimestampReport evaluationContext;

  public StageEvaluator(PlannerContext esContext, JobContext jobContext, RequestContext requestContext) {
    this.esContext = esContext;
    this.jobContext = jobContext;
    this.requestContext = requestContext;
    // Each instance creates its own report, so evaluating several nodes with one instance would
    // attach the same report to all of them.
    this.evaluationContext = new StageTimestampReport();
  }


  protected PlannerContext getEsContext() {
    return esContext;
  }

  protected JobContext getJobContext() {
    return jobContext;
  }

  protected RequestContext getRequestContext() {
    return requestContext;
  }

  public StageTimestampReport getEvaluationContext() {
    return evaluationContext;
  }

  public CompletableFuture<TaskNodeResponse> evaluate(N stageNode) {
    stageNode.setStatisticsReport(evaluationContext);
    // prepare returns nothing and runs synchronously on the calling thread; only execute returns
    // asynchronous work.
    prepare(stageNode);
    return execute(stageNode);
  }

  public abstract void prepare(N stageNode);

  public abstract CompletableFuture<TaskNodeResponse> execute(N stageNode);
}
