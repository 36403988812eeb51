/*
 * Prepares and runs one search stage of a plan. Preparation converts the stage's top logical
 * exchange into a physical FederateScanRel that carries a rewritten search request. It then builds
 * a TaskNode from that relation through PhysicalTaskBuilder and stores both on the stage node.
 * Execution gets that task's future on the job executor; when the future ends, the stage is marked
 * FAILED or TERMINATED and its child relations' stage results are released from the blackboard.
 * prepare must run before execute, because execute reads the runnable context that preparation
 * sets, and each phase is timed by a start/stop meter on the accumulator.
 */
package io.siren.federate.core.planner.aqp.stage.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;
import io.siren.federate.core.planner.aqp.fields.FederateScanRel;
import io.siren.federate.core.planner.aqp.fields.RuntimeMappingsRewriter;
import io.siren.federate.core.planner.aqp.fields.ToPhysicalOperandRule;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.relbuild.AggregationSearchRex;
import io.siren.federate.core.planner.aqp.relbuild.PartitionedDistribution;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.stage.PlanNode;
import io.siren.federate.core.planner.aqp.stage.ScanRelWrapper;
import io.siren.federate.core.planner.aqp.stage.StageEvaluator;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.TaskNodeWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;

public class SearchStageExecutor extends StageEvaluator {
    public SearchStageExecutor(PlannerServices esContext, JobContext jobContext, RequestContext requestContext) {
        super(esContext, jobContext, requestContext);
    }

    /**
     * The preparation meter is stopped only on success, because thenCompose skips its function
     * when prepareStage fails.
     */
    public final CompletableFuture<Void> runStage(ParentStageNode stageNode) {
        getAccumulator().stagePreparation().start();

        stageNode.setState(StageNode.State.STARTED);

        return prepareStage(stageNode).thenCompose(unused -> {
            getAccumulator().stagePreparation().stop();

            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Does its work synchronously, setting the physical context and then the runnable context, and
     * returns an already completed future.
     */
    protected CompletableFuture<Void> prepareStage(ParentStageNode stageNode) {
        PlanNode logicalContext = stageNode.getPlanNode();
        FederateScanRel physicalRel = convertExchange(logicalContext.getTopOperator());
        ScanRelWrapper physicalContext = new ScanRelWrapper(physicalRel);
        stageNode.setPhysicalContext(physicalContext);
        TaskNode taskNode = buildTaskNodeMetered(stageNode, physicalRel);
        TaskNodeWrapper runnableContext = new TaskNodeWrapper(taskNode);
        stageNode.setRunnableContext(runnableContext);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture execute(StageNode node) {
        // Execution accepts only ParentStageNode; any other StageNode throws ClassCastException
        // here.
        ParentStageNode stageNode = (ParentStageNode) node;
        return executeStage(stageNode);
    }

    public CompletableFuture<TaskNodeResponse> executeStage(ParentStageNode stageNode) {
        getAccumulator().stageExecution().start();
        ExecutorService executorService = getJobContext().getExecutor();
        CompletableFuture<TaskNodeResponse> responseCompletableFuture = executeRunnable(stageNode.getRunnableContext());
        // whenCompleteAsync runs the callback on the job executor and completes the returned
        // future with the original result or exception, so callers still see a failure, but only
        // after the state change and the release have run.
        responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((aVoid, exception) -> {
            if (exception != null) {
                stageNode.setState(StageNode.State.FAILED);
            } else {
                stageNode.setState(StageNode.State.TERMINATED);
            }
            Blackboard blackboard = getJobContext().getBlackboard();
            // Each relation from childRels is released as a STAGE_RESULT resource once this stage
            // has ended, whether it succeeded or failed.
            stageNode.childRels().forEach(id -> blackboard.release(ResourceType.STAGE_RESULT, id, true));

            getAccumulator().stageExecution().stop();
        }, executorService);
        return responseCompletableFuture;
    }

    private FederateScanRel convertExchange(LogicalExchange logicalExchange) {
        getAccumulator().physicalConversion().start();
        FederateScanRel searchTaskRel = toSearchRel(logicalExchange);
        getAccumulator().physicalConversion().stop();
        return searchTaskRel;
    }

    protected FederateScanRel toSearchRel(LogicalExchange logicalExchange) {
        // The exchange's input must be a FederatedTableFunctionScan, otherwise this cast throws.
        FederatedTableFunctionScan logicalScan = (FederatedTableFunctionScan) logicalExchange.getInput();
        AggregationSearchRex rexSearchRequest = logicalScan.getCallNode().cloneWith(getEsContext().getRequestCopier());

        RuntimeMappingsRewriter runtimeMappingsRewriter = new RuntimeMappingsRewriter(getJobContext());
        // Runtime mappings are rewritten first, and then the physical operand rule is applied to
        // the request and separately to its aggregations.
        runtimeMappingsRewriter.rewrite(rexSearchRequest);

        ToPhysicalOperandRule toPhysicalOperandRule = new ToPhysicalOperandRule(getRequestContext().getSettings(), getJobContext().getMappings(), getEsContext().getClusterService());
        rexSearchRequest.applyVisitor(toPhysicalOperandRule);
        rexSearchRequest.applyVisitorToAggregations(toPhysicalOperandRule);
        RexCall rexCall = (RexCall) logicalScan.getCall();
        // The scan's call is rebuilt with the same type and the rewritten request as its only
        // operand.
        RexCall newRexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));
        // The logical scan is expected to be a leaf, so the physical relation is built without
        // inputs.
        assert logicalScan.getInputs().size() == 0;
        // Keeps the scan's cluster, row type, element type and index table, switches the trait set
        // to the physical convention, and takes the exchange's distribution, which must be a
        // PartitionedDistribution.
        FederateScanRel searchTaskRel = new FederateScanRel(logicalScan.getCluster(),
            logicalScan.getTraitSet().replace(FederatePhysicalNode.CONVENTION),
            newRexCall, logicalScan.getElementType(), logicalScan.getRowType(),
            logicalScan.getIndexTable(), (PartitionedDistribution) logicalExchange.getDistribution());
        return searchTaskRel;
    }

    private TaskNode buildTaskNodeMetered(StageNode stageNode, FederatePhysicalNode physicalRel) {
        getAccumulator().taskBuilding().start();
        TaskNode taskNode = buildTaskNode(stageNode, physicalRel);
        getAccumulator().taskBuilding().stop();
        return taskNode;
    }

    /**
     * The physical relation must be a plain scan, because PhysicalTaskBuilder throws on join nodes
     * and getTaskNode expects exactly one task node.
     */
    protected TaskNode buildTaskNode(StageNode stageNode, FederatePhysicalNode physicalRel) {
        PhysicalTaskBuilder visitor = new PhysicalTaskBuilder(getEsContext(), getJobContext());
        physicalRel.accept(visitor);
        TaskNode taskNode = visitor.getTaskNode();

        return taskNode;
    }

    private CompletableFuture<TaskNodeResponse> executeRunnable(TaskNodeWrapper runnableContext) {
        TaskNode taskNode = runnableContext.getTaskNode();

        // Asks the task node for its future, passing it the job executor and the planner services.
        return taskNode.getOrStartFuture(getJobContext().getExecutor(), getEsContext());
    }

    @Override
    public CompletableFuture prepare(StageNode stageNode) {
        // Preparation accepts only ParentStageNode; any other StageNode throws ClassCastException.
        return runStage((ParentStageNode) stageNode);
    }
}
