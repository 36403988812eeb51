/*
 * Turns a scan stage into a runnable search task and runs it. execute must be called first. It
 * converts the stage's logical exchange over a single logical scan into a DistributedTableScan and
 * stores it as the stage's physical context. It then builds the task tree from that scan and
 * stores it as the runnable context. executeAsync reads that runnable context, runs the task on
 * the job executor and, when the task finishes, records the stage outcome and marks the stage's
 * resources completed, with each phase measured by its own metrics timer.
 */
package io.siren.federate.core.planner.job.stage.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.join.DistributedTableScan;
import io.siren.federate.core.planner.join.JoinFieldMappingApplier;
import io.siren.federate.core.planner.join.JoinQueryRewriter;
import io.siren.federate.core.planner.join.PhysicalDataSignature;
import io.siren.federate.core.planner.join.PhysicalNode;
import io.siren.federate.core.planner.job.logical.LogicalExchange;
import io.siren.federate.core.planner.job.logical.LogicalScan;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.response.NodeResponse;
import io.siren.federate.core.planner.response.TaskNode;
import io.siren.federate.core.planner.stage.PhysicalContext;
import io.siren.federate.core.planner.stage.RunnableContext;
import io.siren.federate.core.planner.stage.StageContext;
import io.siren.federate.core.planner.stage.StageEvaluator;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.target.Distribution;
import io.siren.federate.core.planner.target.SearchRexNode;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;

/*
 * SearchStageExecutor prepares and executes scan stages
 */
public class SearchStageExecutor extends StageEvaluator {


    public SearchStageExecutor(PlannerContext esContext, JobContext jobContext, RequestContext requestContext) {
        super(esContext, jobContext, requestContext);
    }

    /**
     * Runs only the preparation phase: nothing is sent until executeAsync, which depends on the
     * RunnableContext set here. The stage is marked STARTED before translation begins.
     */
    public void execute(ScanStage stageNode) {
        getMetrics().getPrepareTimer().start();
        stageNode.setState(StageNode.StageState.STARTED);

        StageContext logicalContext = stageNode.getStageContext();
        DistributedTableScan physicalRel = toPhysicalRel(logicalContext.getLogicalExchange());
        PhysicalContext physicalContext = new PhysicalContext(physicalRel);
        stageNode.setPhysicalContext(physicalContext);

        TaskNode taskNode = buildTask(stageNode, physicalRel);
        RunnableContext runnableContext = new RunnableContext(taskNode);
        stageNode.setRunnableContext(runnableContext);

        getMetrics().getPrepareTimer().stop();
    }

    /**
     * Requires execute to have been called on the same stage first, otherwise there is no
     * RunnableContext to run.
     */
    public CompletableFuture<NodeResponse> executeAsync(ScanStage stageNode) {
        getMetrics().getExecutionTimer().start();
        ExecutorService executorService = getJobContext().getExecutor();

        CompletableFuture<NodeResponse> responseCompletableFuture = runTask(stageNode.getRunnableContext());

        // The callback runs on the job executor whether the task succeeded or failed. An
        // exceptional result sets FAILED and any other result sets TERMINATED. In both cases each
        // resource id of the stage is marked completed with true and the execution timer is
        // stopped. The returned future is the one from whenCompleteAsync, so callers see
        // completion only after this bookkeeping, and it still carries the original result or
        // exception.
        responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((aVoid, exception) -> {
            if (exception != null) {
                stageNode.setState(StageNode.StageState.FAILED);
            } else {
                stageNode.setState(StageNode.StageState.TERMINATED);
            }

            ResourceManagementBlackboard blackboard = getJobContext().getBlackboard();
            stageNode.getResourceIds().forEach(id -> blackboard.markCompleted(id, true));
            getMetrics().getExecutionTimer().stop();
        }, executorService);

        return responseCompletableFuture;
    }

    /**
     * Builds the physical scan from the exchange. The exchange input must be a LogicalScan, or the
     * cast fails.
     */
    private DistributedTableScan toPhysicalRel(LogicalExchange logicalExchange) {
        // translate search task
        getMetrics().getLogicalTimer().start();

        LogicalScan logicalScan = (LogicalScan) logicalExchange.getInput();
        // The search request is derived from the table through the planner's query registry. The
        // two rewriters below return nothing that is kept, so their effects must land on this same
        // object before it is wrapped into the new call.
        SearchRexNode rexSearchRequest = logicalScan.getTable()
                .toSearchRexNode(getPlannerContext().getQueryRegistry());

        // Join field mappings are applied first, then the join query rewriter visits the request.
        // Both are scoped by the request's job id and the job scheduler.
        JoinFieldMappingApplier runtimeMappingsRewriter = new JoinFieldMappingApplier(getRequestContext().getJobId(),
                getJobContext().getScheduler());

        runtimeMappingsRewriter.applyJoinMappings(rexSearchRequest);

        JoinQueryRewriter toPhysicalOperandRule = new JoinQueryRewriter(getRequestContext().getJobId(),
                getJobContext().getScheduler());
        rexSearchRequest.applyVisitor(toPhysicalOperandRule);

        RexCall rexCall = (RexCall) logicalScan.getCall();
        // Copies the scan's call with its original type but with the rewritten search request as
        // its only operand.
        RexCall newRexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));

        // A scan is a leaf: with assertions enabled, any input aborts here.
        assert logicalScan.getInputs().size() == 0;

        // The trait set keeps the scan's other traits but switches to the physical convention. The
        // exchange's distribution decides where the scan runs, the id field encoding is NONE and
        // the remaining optional arguments are null.
        DistributedTableScan searchTaskRel = new DistributedTableScan(
                logicalScan.getCluster(),
                logicalScan.getTraitSet().replace(PhysicalNode.CONVENTION),
                newRexCall, logicalScan.getElementType(),
                logicalScan.getRowType(),
                logicalScan.getDataSignature(),
                (Distribution) logicalExchange.getDistribution(), null, null, FieldSettings.IdFieldEncoding.NONE, null);

        getMetrics().getLogicalTimer().stop();
        return searchTaskRel;
    }

    private TaskNode buildTask(StageNode stageNode, PhysicalNode physicalRel) {
        getMetrics().getPhysicalTimer().start();

        // Physical data signatures are forwarded to the task visitor only when at least one child
        // stage is marked shared. Otherwise an empty set is passed, which is also the case when
        // there are no children.
        Set<PhysicalDataSignature> physicalDataSignatures;
        if (stageNode.getChildren()
                .stream()
                .anyMatch( s -> s.getStageContext().getInfo().isShared()) ) {

            physicalDataSignatures = stageNode.getPhysicalDataSignatures();
        } else {
            physicalDataSignatures = Collections.emptySet();
        }

            // build search task
        SearchTaskVisitor visitor = new SearchTaskVisitor(getPlannerContext(),
                getRequestContext(), getJobContext(), physicalDataSignatures);

        physicalRel.accept(visitor);

        TaskNode taskNode = visitor.getRootTask();
        // Replaces the job id the visitor set from the request context with the job context's task
        // value, and attaches the job context's task limiter.
        taskNode.setJobId(getJobContext().getTask());
        taskNode.setTaskLimiter(getJobContext().getTaskLimiter());
        getMetrics().getPhysicalTimer().stop();

        return taskNode;
    }


    /**
     * Launching is delegated to the task node, which receives the job executor and the planner
     * context.
     */
    private CompletableFuture<NodeResponse> runTask(RunnableContext runnableContext) {
        TaskNode taskNode = runnableContext.getTaskNode();

        return taskNode.getResponseFuture(getJobContext().getExecutor(), getPlannerContext());
    }

    /**
     * Bridges the generic StageEvaluator entry points to the ScanStage overloads; any other
     * StageNode type fails with a ClassCastException.
     */
    @Override
    public CompletableFuture executeAsync(final StageNode stageNode) {
        return executeAsync((ScanStage)stageNode);
    }

    @Override
    public void execute(final StageNode stageNode) {
        execute((ScanStage)stageNode);
    }
}
