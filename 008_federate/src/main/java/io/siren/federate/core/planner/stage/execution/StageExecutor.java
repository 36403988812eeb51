/*
 * Prepares and runs a composite stage of a federated query plan. plan turns the stage's logical
 * exchange over a table function scan into a physical JoinTableScan, builds its task tree with
 * TaskNodeBuilder and stores both on the stage. execute runs that task tree on the job executor,
 * sets the stage to FAILED or TERMINATED and releases the stage's required inputs on the job's
 * resource blackboard. plan must come before execute, because execute reads the task node wrapper
 * that plan stores. Each phase is timed through start and stop calls on the evaluation context.
 */
package io.siren.federate.core.planner.stage.execution;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.join.data.FederateRel;
import io.siren.federate.core.planner.join.data.JoinQueryRewriter;
import io.siren.federate.core.planner.join.data.JoinTableScan;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.join.data.RuntimeMappingCollector;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.rel.SearchRexNode;
import io.siren.federate.core.planner.report.TaskNode;
import io.siren.federate.core.planner.report.TaskNodeResponse;
import io.siren.federate.core.planner.stage.PlanNodeHolder;
import io.siren.federate.core.planner.stage.PlanRelWrapper;
import io.siren.federate.core.planner.stage.StageEvaluator;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.TaskNodeWrapper;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;

public class StageExecutor extends StageEvaluator {
    public StageExecutor(
        PlannerContext esContext,
        JobContext jobContext,
        RequestContext requestContext
    ) {
        super(esContext, jobContext, requestContext);
    }

    public void plan(CompositeStageNode stageNode) {
        getEvaluationContext().stagePrepare().start();

        // Mark stage as started
        stageNode.setState(StageNode.State.STARTED);

        // Read the logical plan
        PlanNodeHolder logicalContext = stageNode.getPlanNodeHolder();

        // Transform from logical to physical plan
        JoinTableScan physicalRel = toPhysicalSearch(logicalContext.getPlanNode());

        // Generate the physical search plan
        PlanRelWrapper physicalContext = new PlanRelWrapper(physicalRel);

        // Assign the physical context
        stageNode.setPlanRelWrapper(physicalContext);

        // Whether data signatures are passed to the builder depends on the stage's children; see
        // buildTaskNode.
        TaskNode taskNode = buildTaskNode(stageNode, physicalRel);

		// Generate the runnable plan
		TaskNodeWrapper runnableContext = new TaskNodeWrapper(taskNode);

		// Assign the runnable context
		stageNode.setTaskNodeWrapper(runnableContext);

        getEvaluationContext().stagePrepare().stop();
    }

    public CompletableFuture<TaskNodeResponse> execute(
        CompositeStageNode stageNode
    ) {
        getEvaluationContext().stageExecute().start();

        // The same job executor runs the task tree and the completion callback.
        ExecutorService executorService = getJobContext().getExecutor();

        // Run the task tree
        CompletableFuture<TaskNodeResponse> responseCompletableFuture =
            this.runTask(stageNode.getTaskNodeWrapper());

        // whenCompleteAsync returns a new future that completes with the task's result or
        // exception only after the callback has run, so callers see the final state and the
        // released inputs before their own continuations run.
        responseCompletableFuture =
            responseCompletableFuture.whenCompleteAsync(
                (aVoid, exception) -> {
                    if (exception != null) {
                        stageNode.setState(StageNode.State.FAILED);
                    } else {
                        stageNode.setState(StageNode.State.TERMINATED);
                    }

                    // Release input
                    ResourceManager blackboard =
                        getJobContext().getResourceBlackboard();
                    // Every rel node the stage required is released whatever the outcome, so a
                    // failed stage does not keep holding its inputs.
                    stageNode
                        .getRequiredNodes()
                        .forEach(
                            id ->
                                blackboard.release(
                                    ResourceId.relNodeResourceId,
                                    id,
                                    true
                                )
                        );

                    getEvaluationContext().stageExecute().stop();
                },
                executorService
            );

        return responseCompletableFuture;
    }

    /**
     * Expects the exchange input to be a LogicalTableFunctionScan whose call is a RexCall; any
     * other shape fails the casts with ClassCastException.
     */
    private JoinTableScan toPhysicalSearch(LogicalExchange logicalExchange) {
        getEvaluationContext().transposeToPhysical().start();
        LogicalTableFunctionScan logicalScan =
            (LogicalTableFunctionScan) logicalExchange.getInput();

        // The rewrites below act on the expression returned by cloneWith, not on the scan's own
        // expression.
        SearchRexNode rexSearchRequest = logicalScan.getRexSearchRequest().cloneWith(getEsContext().getRegistryHolder());

        // Handle runtime mappings
        RuntimeMappingCollector runtimeMappingsRewriter = new RuntimeMappingCollector(getRequestContext().getJobId(), getJobContext().getScheduler());
        // Runtime mappings are applied before the join operand rewrite; both rewriters use the job
        // id and the job scheduler.
        runtimeMappingsRewriter.applyRuntimeMappings(rexSearchRequest);

        // Transform import operands into physical search inputs
        JoinQueryRewriter toPhysicalOperandRule =
            new JoinQueryRewriter(getRequestContext().getJobId(), getJobContext().getScheduler());
        rexSearchRequest.applyVisitor(toPhysicalOperandRule);

        RexCall rexCall = (RexCall) logicalScan.getCall();

        // Rebuilds the call with the same type and the rewritten expression as its only operand.
        RexCall newRexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));

        // At this stage there shouldn't be any physical inputs left to inspect
        assert logicalScan.getInputs().size() == 0;

        // Generate physical search rel
        JoinTableScan searchTaskRel = new JoinTableScan(
            logicalScan.getCluster(),
            logicalScan.getTraitSet()
                .replace(FederateRel.FEDERATE_CONVENTION),
            newRexCall,
            logicalScan.getElementType(),
                logicalScan.getRowType(),
                logicalScan.getIndexTable(),
            (PartitionedDistribution) logicalExchange.getDistribution(),
            null,
            null,
            FieldSettings.IdFieldEncoding.NONE,
            null
        );
        getEvaluationContext().transposeToPhysical().stop();
        return searchTaskRel;
    }

    /**
     * Passes the stage's physical data signatures only when at least one child's join node
     * requires them, and an empty set otherwise; with two children where only one requires
     * signatures, the full set is still passed.
     */
    private TaskNode buildTaskNode(StageNode stageNode, FederateRel physicalRel) {
        getEvaluationContext().transposeToRunnable().start();
        // Tree builder
        Set<PhysicalDataSignature> physicalDataSignatures;
        if (stageNode
            .getChildren()
            .stream()
            .anyMatch(
                child ->
                    child
                        .getPlanNodeHolder()
                        .getJoinNode()
                        .requiresDataSignatures()
            )
        ) {
            physicalDataSignatures = stageNode.getPhysicalDataSignatures();
        } else {
            physicalDataSignatures = Collections.emptySet();
        }

        TaskNodeBuilder visitor =
            new TaskNodeBuilder(
                getEsContext(),
                getRequestContext(),
                getJobContext(),
                physicalDataSignatures
            );

        // Build the task tree
        physicalRel.accept(visitor);

        // The visitor must leave exactly one task node on its stack, and that root receives the
        // job's task and task limiter.
        TaskNode taskNode = visitor.getRootTaskNode();
        taskNode.setTask(getJobContext().getTask());
        taskNode.setLimiter(getJobContext().getTaskLimiter());

        getEvaluationContext().transposeToRunnable().stop();
        return taskNode;
    }

    private CompletableFuture<TaskNodeResponse> runTask(
        TaskNodeWrapper runnableContext
    ) {
        TaskNode taskNode = runnableContext.getTaskNode();
        // The root task node runs the whole tree with the job executor and the planner context.
        return taskNode.execute(getJobContext().getExecutor(), getEsContext());
    }

    /**
     * Both StageEvaluator entry points cast their argument, so only CompositeStageNode instances
     * are accepted.
     */
    @Override
    public CompletableFuture execute(final StageNode stageNode) {
        return execute((CompositeStageNode) stageNode);
    }

    @Override
    public void prepare(final StageNode stageNode) {
        plan((CompositeStageNode) stageNode);
    }
}
