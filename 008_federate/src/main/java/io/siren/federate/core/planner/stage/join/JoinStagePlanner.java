/*
 * Plans and runs one join stage. prepare picks a join algorithm when the logical join has none,
 * turns the join into physical scans and, for hash joins, a physical join, then builds the task
 * tree with JoinTaskBuilder and stores each result on the stage node. execute must follow prepare,
 * since it runs the task stored there. On completion it records the stage state and releases the
 * plan nodes the stage required. Each step is timed through the shared evaluation context.
 */
package io.siren.federate.core.planner.stage.join;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.relational.optimizer.TransformerGraphs;
import io.siren.federate.core.planner.relational.optimizer.TransformerGroup;
import io.siren.federate.core.planner.relational.optimizer.TransformerOptimizer;
import io.siren.federate.core.planner.logical.cost.rules.BroadcastJoinRule;
import io.siren.federate.core.planner.logical.cost.rules.HashJoinRule;
import io.siren.federate.core.planner.logical.cost.rules.IndexJoinRule;
import io.siren.federate.core.planner.logical.cost.rules.RoutingJoinRule;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.join.data.FederateJoin;
import io.siren.federate.core.planner.join.data.FederateJoinAlt;
import io.siren.federate.core.planner.join.data.FederateRel;
import io.siren.federate.core.planner.join.data.JoinQueryRewriter;
import io.siren.federate.core.planner.join.data.JoinTableScan;
import io.siren.federate.core.planner.join.data.RuntimeMappingCollector;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.report.TaskNode;
import io.siren.federate.core.planner.report.TaskNodeResponse;
import io.siren.federate.core.planner.engine.rel.DistributionFactory;
import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.rel.SearchRexNode;
import io.siren.federate.core.planner.rel.TargetNodes;
import io.siren.federate.core.planner.rule2.JoinFieldEncoder;
import io.siren.federate.core.planner.stage.PlanNodeHolder;
import io.siren.federate.core.planner.stage.PlanRelWrapper;
import io.siren.federate.core.planner.stage.StageEvaluator;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.TaskNodeWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

public class JoinStagePlanner extends StageEvaluator {
    /**
     * Chooses an algorithm for joins that arrive without one; it is built once per planner, in the
     * constructor.
     */
    private final TransformerOptimizer joinPlanner;

    public JoinStagePlanner(PlannerContext esContext,
                            JobContext jobContext,
                            RequestContext requestContext) {
        super(esContext, jobContext, requestContext);
        joinPlanner = buildJoinPlanner(esContext);
    }

    /**
     * Puts the hash, routing, broadcast and index join rules into one transformer graph. The
     * callback hands the optimizer's statistics report to the evaluation context, which is looked
     * up when the callback runs.
     */
    protected TransformerOptimizer buildJoinPlanner(PlannerContext esContext) {
        TransformerGroup join = new TransformerGroup("join");
        join.add(new HashJoinRule());
        join.add(new RoutingJoinRule());
        join.add(new BroadcastJoinRule());
        join.add(new IndexJoinRule());
        TransformerGraphs.TransformerGraph transformerGraph = TransformerGraphs.buildGraph(join);
        return new TransformerOptimizer(esContext, transformerGraph, r -> getEvaluationContext().setStatisticsReport(r));
    }

    /**
     * Order matters: the join must have its algorithm before toPhysicalRel switches on it, and the
     * physical tree must exist before the task tree is built from it. The task wrapper set here is
     * what executeStage runs.
     */
    public void planStage(JoinStageNode stageNode) {
        getEvaluationContext().stagePrepare().start();
        stageNode.setState(StageNode.State.STARTED);
        PlanNodeHolder logicalContext = stageNode.getPlanNodeHolder();
        LogicalJoin logicalJoin = resolveLogicalJoin(logicalContext);
        FederateRel physicalRel = toPhysicalRel(logicalContext.getPlanNode(), logicalJoin);
        PlanRelWrapper physicalContext = new PlanRelWrapper(physicalRel);
        stageNode.setPlanRelWrapper(physicalContext);
        TaskNode taskNode = buildTaskNode(stageNode, physicalRel);
        TaskNodeWrapper runnableContext = new TaskNodeWrapper(taskNode);
        stageNode.setTaskNodeWrapper(runnableContext);
        getEvaluationContext().stagePrepare().stop();
    }

    /**
     * Returns the future from whenCompleteAsync, not the raw task future, so callers see
     * completion only after the state is set and the nodes are released. A task failure still
     * reaches them through that future. The callback runs on the job executor.
     */
    public CompletableFuture<TaskNodeResponse> executeStage(JoinStageNode stageNode) {
        getEvaluationContext().stageExecute().start();
        ExecutorService executorService = getJobContext().getExecutor();
        CompletableFuture<TaskNodeResponse> responseCompletableFuture = runTask(stageNode.getTaskNodeWrapper());
        responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((aVoid, exception) -> {
            // An exception from the task marks the stage FAILED; a normal response marks it
            // TERMINATED.
            if (exception != null) {
                stageNode.setState(StageNode.State.FAILED);
            } else {
                stageNode.setState(StageNode.State.TERMINATED);
            }
            // Unlock used data node
            ResourceManager blackboard = getJobContext().getResourceBlackboard();
            // Releases each node from getRequiredNodes under the relational-node resource id,
            // whether the task failed or not.
            stageNode.getRequiredNodes().forEach(id -> blackboard.release(ResourceId.relNodeResourceId, id, true));
            getEvaluationContext().stageExecute().stop();
        }, executorService);
        return responseCompletableFuture;
    }

    /**
     * With no algorithm set, the optimizer picks one and its result replaces input 0 of the
     * stage's exchange, so the plan tree points at the chosen join. A join with a preset algorithm
     * is used as is. The optimizer result is cast, so it must be a LogicalJoin.
     */
    private LogicalJoin resolveLogicalJoin(PlanNodeHolder context) {
        getEvaluationContext().optimalJoinStrategy().start();
        LogicalJoin logicalJoin = context.getJoinNode();
        LogicalJoin optimalJoin;
        if (logicalJoin.getAlgoType() == null) {
            optimalJoin = (LogicalJoin) joinPlanner.optimize(logicalJoin);
            context.getPlanNode().replaceInput(0, optimalJoin);
        } else {
            optimalJoin = logicalJoin;
        }
        getEvaluationContext().optimalJoinStrategy().stop();
        return optimalJoin;
    }

    /**
     * Reads the equi-join keys from the condition's two input references. The right reference
     * indexes the concatenated left+right row, so the left field count is subtracted: with 3 left
     * fields and condition $1 = $4, leftKeyOffset is 1 and rightKeyOffset is 4 - 3 = 1.
     */
    private FederateRel toPhysicalRel(LogicalExchange logicalExchange, LogicalJoin logicalJoin) {
        getEvaluationContext().transposeToPhysical().start();
        RexCall condition = (RexCall) logicalJoin.getCondition();
        // The id encoding derived from the condition is applied only to right-side keys; the
        // hash-join left scan uses NONE.
        FieldSettings.IdFieldEncoding idFieldEncoding = JoinFieldEncoder.encodingOf(condition);
        int leftKeyOffset = ((RexInputRef) condition.getOperands().get(0)).getIndex();
        int rightKeyOffset = ((RexInputRef) condition.getOperands().get(1)).getIndex()
                - logicalJoin.getLeft().getRowType().getFieldList().size();
        assert (rightKeyOffset >= 0);
        // Index, broadcast and routing joins translate only the scan under the right side, placed
        // on the stage exchange's table targets; the left side is not rebuilt here. Hash joins
        // build scans for both sides, each keeping its own exchange distribution. They are joined
        // with FederateJoinAlt for a semi join or FederateJoin otherwise, both distributed like
        // the stage exchange.
        final FederateRel federateRel = switch (logicalJoin.getAlgoType()) {
            case INDEX_JOIN, BROADCAST_JOIN, ROUTING_JOIN -> {
                TargetNodes partitioning = ((PartitionedDistribution) logicalExchange.getDistribution()).getPartitioning();
                // The stage exchange must target tables, since the scan's distribution is rebuilt
                // from those table targets.
                assert (partitioning instanceof TargetNodes.TableTargets);
                TargetNodes.TableTargets tablePartitioning = (TargetNodes.TableTargets) partitioning;
                PartitionedDistribution distribution = DistributionFactory.create(tablePartitioning);
                yield toPhysicalScan((LogicalTableFunctionScan) logicalJoin.getRight().getInput(0), distribution, logicalJoin.getAlgoType(), idFieldEncoding, new int[]{rightKeyOffset});
            }
            case HASH_JOIN -> {
                // Logical exchanges
                LogicalExchange leftExchange = (LogicalExchange) logicalJoin.getLeft();
                JoinTableScan leftScan = toPhysicalScan((LogicalTableFunctionScan) leftExchange.getInput(), (PartitionedDistribution) leftExchange.getDistribution(), logicalJoin.getAlgoType(), FieldSettings.IdFieldEncoding.NONE, new int[]{leftKeyOffset});
                LogicalExchange rightExchange = (LogicalExchange) logicalJoin.getRight();
                JoinTableScan rightScan = toPhysicalScan((LogicalTableFunctionScan) rightExchange.getInput(), (PartitionedDistribution) rightExchange.getDistribution(), logicalJoin.getAlgoType(), idFieldEncoding, new int[]{rightKeyOffset});
                if (logicalJoin.isSemiJoin()) {
                    yield new FederateJoinAlt(
                            logicalJoin.getCluster(),
                            leftScan,
                            rightScan,
                            logicalJoin.getCondition(),
                            (PartitionedDistribution) logicalExchange.getDistribution(),
                            logicalJoin.getRowType(),
                            logicalJoin.getSignature()
                    );
                } else {
                    yield new FederateJoin(
                            logicalJoin.getCluster(),
                            leftScan,
                            rightScan,
                            logicalJoin.getCondition(),
                            (PartitionedDistribution) logicalExchange.getDistribution(),
                            logicalJoin.getRowType(),
                            logicalJoin.getSignature()
                    );
                }
            }
            // Any algorithm type not listed above stops planning with an IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unexpected undefined logical join");
        };
        getEvaluationContext().transposeToPhysical().stop();
        return federateRel;
    }

    /**
     * Builds one physical scan. The logical scan's search request is taken through cloneWith and
     * the registry holder. Runtime mappings are applied to it and JoinQueryRewriter visits it,
     * both tied to the job id and scheduler, and the call is then rebuilt around it. The result
     * carries the federate convention, the given distribution, algorithm, key encoding and key
     * offsets for the task builder.
     */
    private JoinTableScan toPhysicalScan(LogicalTableFunctionScan logicalScan,
                                         PartitionedDistribution distribution,
                                         JoinQueryBuilder.AlgoType algoType,
                                         FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
        SearchRexNode rexSearchRequest = logicalScan.getRexSearchRequest().cloneWith(getEsContext().getRegistryHolder());
        RuntimeMappingCollector runtimeMappingsRewriter = new RuntimeMappingCollector(getRequestContext().getJobId(), getJobContext().getScheduler());
        runtimeMappingsRewriter.applyRuntimeMappings(rexSearchRequest);
        JoinQueryRewriter toPhysicalOperandRule = new JoinQueryRewriter(getRequestContext().getJobId(), getJobContext().getScheduler());
        rexSearchRequest.applyVisitor(toPhysicalOperandRule);
        RexCall rexCall = (RexCall) logicalScan.getCall();
        // The rebuilt call keeps the original type and has the rewritten request as its only
        // operand.
        RexCall newRexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));
        // The table function scan must be a leaf; no inputs are carried into the physical scan.
        assert (logicalScan.getInputs().size() == 0);
        return new JoinTableScan(logicalScan.getCluster(),
                logicalScan.getTraitSet().replace(FederateRel.FEDERATE_CONVENTION),
                newRexCall,
                logicalScan.getElementType(),
                logicalScan.getRowType(),
                logicalScan.getIndexTable(),
                distribution,
                logicalScan.getSignature(),
                algoType,
                idFieldEncoding,
                keyOffsets
        );
    }

    /**
     * JoinTaskBuilder walks the physical tree and leaves one root task; the job's task and task
     * limiter are attached to that root.
     */
    private TaskNode buildTaskNode(StageNode stageNode, FederateRel physicalRel) {
        getEvaluationContext().transposeToRunnable().start();
        JoinTaskBuilder visitor = new JoinTaskBuilder(getEsContext(), getRequestContext(), getJobContext(), stageNode);
        physicalRel.accept(visitor);
        TaskNode taskNode = visitor.getRootTask();
        taskNode.setTask(getJobContext().getTask());
        taskNode.setLimiter(getJobContext().getTaskLimiter());
        getEvaluationContext().transposeToRunnable().stop();
        return taskNode;
    }

    private CompletableFuture<TaskNodeResponse> runTask(TaskNodeWrapper runnableContext) {
        TaskNode taskNode = runnableContext.getTaskNode();
        // Runs the root task with the job executor and the planner context, and returns the future
        // of its response.
        return taskNode.execute(getJobContext().getExecutor(), getEsContext());
    }

    /**
     * Entry point from StageEvaluator; the cast throws ClassCastException for any stage node that
     * is not a JoinStageNode.
     */
    @Override
    public CompletableFuture execute(final StageNode stageNode) {
        return executeStage((JoinStageNode) stageNode);
    }

    /**
     * Same cast rule as execute; preparing plans the stage and stores the task that execute later
     * runs.
     */
    @Override
    public void prepare(final StageNode stageNode) {
        planStage((JoinStageNode) stageNode);
    }
}
