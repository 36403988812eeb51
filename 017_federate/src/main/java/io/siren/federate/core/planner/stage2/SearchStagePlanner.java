/*
 * Evaluates a stage that is a single search, in two steps. executeStage synchronously transposes
 * the logical scan under the stage's exchange into a physical FederateScan and stores it in a
 * PlanHolder. It then builds a TaskNode from that scan with TaskNodeBuilderVisitor and stores it
 * in a TaskNodeHolder. executeStageAsync later starts the stored task on the job's executor and
 * moves the stage to FAILED or TERMINATED when it ends, so it depends on executeStage having run
 * first. Each phase is bracketed by its own timer from the evaluation context.
 */
package io.siren.federate.core.planner.stage2;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.distribution.Distribution;
import io.siren.federate.core.planner.rewrite.ExpressionNode;
import io.siren.federate.core.planner.job.logical.LogicalExchange;
import io.siren.federate.core.planner.job.logical.LogicalScan;
import io.siren.federate.core.planner.job.physical.DataSignature;
import io.siren.federate.core.planner.job.physical.FederateRel;
import io.siren.federate.core.planner.job.physical.FederateScan;
import io.siren.federate.core.planner.job.physical.PhysicalOperandRewriter;
import io.siren.federate.core.planner.job.physical.RuntimeMappingsRewriter;
import io.siren.federate.core.planner.stage.PlanHolder;
import io.siren.federate.core.planner.stage.RelNodeHolder;
import io.siren.federate.core.planner.stage.StageEvaluator;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.TaskNodeHolder;
import io.siren.federate.core.planner.job.task.TaskNode;
import io.siren.federate.core.planner.job.task.TaskNodeResponse;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.search.SearchRequest;

public class SearchStagePlanner extends StageEvaluator<CompositeStageNode> {

  public SearchStagePlanner(EsContext esContext, JobContext jobContext, RequestContext requestContext) {
    super(esContext, jobContext, requestContext);
  }

  @Override
  public void executeStage(CompositeStageNode stageNode) {
    getEvaluationContext().getExecutionTimer().start();
    // The stage is marked STARTED at planning time, before its task runs; executeStageAsync sets
    // the terminal state.
    stageNode.setState(StageNode.State.STARTED);

    // get logical
    RelNodeHolder logicalContext = stageNode.getRelNodeHolder();

    // transpose
    FederateScan physicalRel = buildSearchTask(logicalContext.getJoinRelNode());

    // add physical context
    PlanHolder physicalContext = new PlanHolder(physicalRel);
    // The physical plan is kept on the stage node alongside the task built from it.
    stageNode.setPlanHolder(physicalContext);

    // build runnable
    TaskNode taskNode = buildTaskNode(stageNode, physicalRel);

    // add runnable context
    TaskNodeHolder runnableContext = new TaskNodeHolder(taskNode);
    stageNode.setTaskNodeHolder(runnableContext);
    getEvaluationContext().getExecutionTimer().stop();
  }

  @Override
  public CompletableFuture<TaskNodeResponse> executeStageAsync(CompositeStageNode stageNode) {
    getEvaluationContext().getAsyncTimer().start();


    ExecutorService executorService = getJobContext().getExecutorService();

    // run
    CompletableFuture<TaskNodeResponse> responseCompletableFuture = runTask(stageNode.getTaskNodeHolder());

    // track completion
    responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((aVoid, exception) -> {
      // whenCompleteAsync returns a new future with the task's own result or exception, so callers
      // see the original outcome. The state change and timer stop run on the job executor for both
      // success and failure, before anything chained on the returned future.
      if (exception != null) {
        stageNode.setState(StageNode.State.FAILED);
      } else {
        stageNode.setState(StageNode.State.TERMINATED);
      }
      getEvaluationContext().getAsyncTimer().stop();

    }, executorService);
    return responseCompletableFuture;
  }

  private FederateScan buildSearchTask(LogicalExchange logicalExchange) {
    getEvaluationContext().getSearchTimer().start();
    // The exchange's input is cast to LogicalScan, so this planner only handles an exchange
    // directly above a scan; anything else fails with ClassCastException.
    LogicalScan logicalScan = (LogicalScan) logicalExchange.getInput();

    ExpressionNode expressionTree = logicalScan.getExpressionTree();

    // rewrite expression to use the runtime mappings
    RuntimeMappingsRewriter runtimeMappingsRewriter = new RuntimeMappingsRewriter(getRequestContext().getJobId(), getJobContext().getStageTracker());
    // Both rewriters are keyed by the job id and the stage tracker. The runtime mappings rewriter
    // works from the original expression tree and produces the search request used for the
    // physical scan.
    SearchRequest searchRequest = runtimeMappingsRewriter.rewrite(expressionTree, logicalScan.getSearchRequest());

    // transform logical operands into physical ones
    PhysicalOperandRewriter toPhysicalOperandRule = new PhysicalOperandRewriter(getRequestContext().getJobId(), getJobContext().getStageTracker());
    // The physical operand rewrite yields a new expression tree. It and the rewritten request
    // replace the scan's filter in the FederateScan built below, whose trait set is switched to
    // the FederateRel convention and whose distribution is taken from the exchange.
    ExpressionNode rewritten = expressionTree.accept(toPhysicalOperandRule);

    // build physical node
    FederateScan searchTaskRel = new FederateScan(logicalScan.getCluster(),
            logicalScan.getTraitSet().replace(FederateRel.CONVENTION), logicalScan.getInputs(),
            logicalScan.withFilter(rewritten, searchRequest), logicalScan.getElementType(), logicalScan.getRowType(),
            logicalScan.getRuntimeMappings(),
            (Distribution) logicalExchange.getDistribution(),
            null,
            null,
            FieldSettings.IdFieldEncoding.NONE,
            null);
    getEvaluationContext().getSearchTimer().stop();
    return searchTaskRel;
  }

  private TaskNode buildTaskNode(StageNode stageNode, FederateRel physicalRel) {
    getEvaluationContext().getTaskTimer().start();

    // only merge physical data signatures input to this stage
    Set<DataSignature> physicalDataSignatures;
    // Data signatures are passed on only if at least one child stage feeds a broadcast join input.
    // With no children, or none broadcast, the set is empty and the visitor attaches no data ids
    // to the request.
    if (stageNode.getChildren().stream().anyMatch(s -> s.getRelNodeHolder().getJoinInput().isBroadcast())) {
      physicalDataSignatures = stageNode.getDataSignatures();
    } else {
      physicalDataSignatures = Collections.emptySet();
    }

    // build visitor
    TaskNodeBuilderVisitor visitor = new TaskNodeBuilderVisitor(getEsContext(), getRequestContext(), getJobContext(), physicalDataSignatures);

    // visit node
    physicalRel.accept(visitor);

    // pull out the root
    TaskNode taskNode = visitor.getTaskNode();
    // The task and concurrency limiter come from the job context and are set after the visitor has
    // built the node.
    taskNode.setTask(getJobContext().getTask());
    taskNode.setConcurrentTaskLimiter(getJobContext().getConcurrentTaskLimiter());
    getEvaluationContext().getTaskTimer().stop();
    return taskNode;
  }

  private CompletableFuture<TaskNodeResponse> runTask(TaskNodeHolder runnableContext) {
    TaskNode taskNode = runnableContext.getTaskNode();
    // Starting the task returns its completion future, and executeStageAsync adds the state
    // tracking on top of it.
    return taskNode.start(getJobContext().getExecutorService(), getEsContext());
  }
}
