/*
 * Evaluates one join stage in two steps. The synchronous step chooses a join algorithm through a
 * cost-based optimizer unless one is already set. It then rewrites the logical join into physical
 * scans and a physical join, builds a task tree from that plan, and stores each result on the
 * stage node. The asynchronous step starts the stored task and, once it finishes either way, sets
 * the stage state and marks the stage's resources done on the job's blackboard. Optimize, rewrite,
 * task-building, execute and async timings go to the inherited profiler.
 */
package io.siren.federate.core.planner.stage.join;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.optimizer.CostBasedOptimizer;
import io.siren.federate.core.planner.job.optimizer.TransformerNode;
import io.siren.federate.core.planner.engine.job.graph.TransformerGraph;
import io.siren.federate.core.planner.engine.job.rule.ConditionRule;
import io.siren.federate.core.planner.engine.job.rule.DistributionRule;
import io.siren.federate.core.planner.engine.job.rule.ProjectionRule;
import io.siren.federate.core.planner.engine.job.rule.ShardRule;
import io.siren.federate.core.planner.join.DistributedTableScan;
import io.siren.federate.core.planner.join.JoinFieldMappingApplier;
import io.siren.federate.core.planner.join.JoinQueryRewriter;
import io.siren.federate.core.planner.join.PhysicalBucketJoin;
import io.siren.federate.core.planner.join.PhysicalHashJoin;
import io.siren.federate.core.planner.join.PhysicalNode;
import io.siren.federate.core.planner.engine.logical.LogicalExchange;
import io.siren.federate.core.planner.engine.logical.LogicalJoin;
import io.siren.federate.core.planner.engine.logical.LogicalScan;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.response.NodeResponse;
import io.siren.federate.core.planner.response.TaskNode;
import io.siren.federate.core.planner.stage.PhysicalContext;
import io.siren.federate.core.planner.stage.RunnableContext;
import io.siren.federate.core.planner.stage.StageContext;
import io.siren.federate.core.planner.stage.StageEvaluator;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.target.Distribution;
import io.siren.federate.core.planner.target.DistributionFactory;
import io.siren.federate.core.planner.engine.target.RexSearchRequest;
import io.siren.federate.core.planner.target.RoutingTarget;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.rule2.FieldEncodingResolver;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

/**
 * Extends the raw StageEvaluator type, so execute and executeAsync take a StageNode and cast it to
 * JoinStage; any other stage type fails with a ClassCastException.
 */
public class JoinStageEvaluator extends StageEvaluator {

    private final CostBasedOptimizer optimizer;

    public JoinStageEvaluator(
            PlannerContext esContext,
            JobContext jobContext,
            RequestContext requestContext) {

        super(esContext, jobContext, requestContext);
        // Built once per evaluator, and its reports go to this evaluator's profiler.
        this.optimizer = createOptimizer(esContext);
    }

    /**
     * The optimizer has a single transformer node holding the projection, shard, condition and
     * distribution rules, added in that order. The report callback calls getProfiler() only when a
     * report arrives, and the base constructor has already set the profiler by then.
     */
    protected CostBasedOptimizer createOptimizer(PlannerContext esContext) {
        TransformerNode join = new TransformerNode("join");
        join.addRule(new ProjectionRule());
        join.addRule(new ShardRule());
        join.addRule(new ConditionRule());
        join.addRule(new DistributionRule());

        TransformerGraph transformerGraph = TransformerGraph.create(join);
        return new CostBasedOptimizer(esContext, transformerGraph, r -> getProfiler().addReport(r));

    }

    public void executeJoin(JoinStage stageNode) {
        getProfiler().getExecuteTimer().start();
        stageNode.setState(StageNode.StageState.STARTED);

        // Get stage context and optimize for join algorithm
        StageContext logicalContext = stageNode.getContext();
        // optimize may replace the exchange's input with the optimized join, so the exchange read
        // on the next line already points at it.
        LogicalJoin logicalJoin = optimize(logicalContext);

        // Construct the plan using computed join information
        PhysicalNode physicalRel = toPhysical(logicalContext.getExchange(), logicalJoin);
        PhysicalContext physicalContext = new PhysicalContext(physicalRel);
        stageNode.setPhysicalContext(physicalContext);

        // Build the stream task
        TaskNode taskNode = buildTask(stageNode, physicalRel);
        RunnableContext runnableContext = new RunnableContext(taskNode);
        // executeJoinAsync reads this runnable context, so execute must run first, as
        // StageEvaluator.evaluate ensures.
        stageNode.setRunnableContext(runnableContext);

        getProfiler().getExecuteTimer().stop();
    }

    /**
     * Returns a future that completes with the task's own result or exception once the completion
     * callback has run on the job executor, so a failure still reaches whatever waits on this
     * stage.
     */
    public CompletableFuture<NodeResponse> executeJoinAsync(JoinStage stageNode) {
        getProfiler().getAsyncTimer().start();
        ExecutorService executorService = getJobContext().getExecutor();

        CompletableFuture<NodeResponse> responseCompletableFuture =
                startTask(stageNode.getRunnableContext());

        // Mark the stage resources as done on the blackboard once the task completes
        responseCompletableFuture =
                responseCompletableFuture.whenCompleteAsync(
                        (aVoid, exception) -> {
                            if (exception != null) {
                                stageNode.setState(StageNode.StageState.FAILED);
                            } else {
                                stageNode.setState(StageNode.StageState.TERMINATED);
                            }

                            // Mark as done even in failure
                            ResourceManagementBlackboard blackboard = getJobContext().getBlackboard();
                            // Every resource id of the stage is marked done with the flag true, on
                            // failure as well as on success.
                            stageNode.getResourceIds().forEach(id -> blackboard.markDone(id, true));
                            getProfiler().getAsyncTimer().stop();
                        },
                        executorService);

        return responseCompletableFuture;
    }

    private LogicalJoin optimize(StageContext context) {
        getProfiler().getOptimizeTimer().start();
        LogicalJoin logicalJoin = context.getJoin();
        LogicalJoin optimalJoin;
        // A null algorithm type means the optimizer still has to choose one; a join that already
        // carries a type is used as is, and the exchange is left untouched.
        if (logicalJoin.getAlgoType() == null) {
            optimalJoin = (LogicalJoin) optimizer.optimize(logicalJoin);

            // Replaces the join in the exchange child
            context.getExchange().replaceInput(0, optimalJoin);

        } else {
            optimalJoin = logicalJoin;
        }

        getProfiler().getOptimizeTimer().stop();
        return optimalJoin;
    }

    private PhysicalNode toPhysical(LogicalExchange logicalExchange, LogicalJoin logicalJoin) {
        getProfiler().getRewriteTimer().start();
        RexCall condition = (RexCall) logicalJoin.getCondition();

        // Obtain the Id field encoding
        FieldSettings.IdFieldEncoding idFieldEncoding = FieldEncodingResolver.resolve(condition);
        // The condition's first two operands must be input references; the first one indexes the
        // left side directly.
        int leftKeyOffset = ((RexInputRef) condition.getOperands().get(0)).getIndex();
        // The second reference indexes the combined row type, so the left field count is
        // subtracted to get the offset within the right side. For example, with 3 left fields and
        // references 1 and 4, the left offset is 1 and the right offset is 4 - 3 = 1.
        int rightKeyOffset = ((RexInputRef) condition.getOperands().get(1)).getIndex() - logicalJoin.getLeft().getRowType().getFieldList().size();
        assert rightKeyOffset >= 0;

        PhysicalNode federateRel;
        switch (logicalJoin.getAlgoType()) {
            // For these three algorithms only the right scan becomes a physical scan, distributed
            // by the enclosing exchange's target; the assert and the cast require that target to
            // be a table target.
            case BROADCAST_JOIN:
            case ROUTING_JOIN:
            case INDEX_JOIN:
                Distribution exchangeDistribution = (Distribution) logicalExchange.getDistribution();
                RoutingTarget partitioning = exchangeDistribution.getTarget();
                assert partitioning instanceof RoutingTarget.TableTarget;
                RoutingTarget.TableTarget tablePartitioning = (RoutingTarget.TableTarget) partitioning;
                Distribution distribution = DistributionFactory.create(tablePartitioning);

                federateRel = createScan((LogicalScan) logicalJoin.getRight().getInput(0), distribution, logicalJoin.getAlgoType(), idFieldEncoding, new int[] {rightKeyOffset});

                break;
            case HASH_JOIN:
                // A hash join expects each side to be an exchange over a scan, and each scan keeps
                // its own exchange's distribution. The left side uses no id field encoding, while
                // the right side uses the encoding resolved from the condition.
                LogicalExchange leftExchange = (LogicalExchange) logicalJoin.getLeft();
                DistributedTableScan leftScan =
                        createScan((LogicalScan) leftExchange.getInput(), (Distribution) leftExchange.getDistribution(), logicalJoin.getAlgoType(),
                                FieldSettings.IdFieldEncoding.NONE, new int[] {leftKeyOffset});

                LogicalExchange rightExchange = (LogicalExchange) logicalJoin.getRight();
                DistributedTableScan rightScan =
                        createScan((LogicalScan) rightExchange.getInput(), (Distribution) rightExchange.getDistribution(), logicalJoin.getAlgoType(), idFieldEncoding, new int[] {rightKeyOffset});

                // Bucket joins and plain hash joins take the same arguments, and both use the
                // outer exchange's distribution.
                if (logicalJoin.isBucketJoin()) {
                    federateRel =
                            new PhysicalBucketJoin(
                                    logicalJoin.getCluster(),
                                    leftScan,
                                    rightScan,
                                    logicalJoin.getCondition(),
                                    (Distribution) logicalExchange.getDistribution(),
                                    logicalJoin.getRowType(),
                                    logicalJoin.getSignature());
                } else {
                    federateRel =
                            new PhysicalHashJoin(
                                    logicalJoin.getCluster(),
                                    leftScan,
                                    rightScan,
                                    logicalJoin.getCondition(),
                                    (Distribution) logicalExchange.getDistribution(),
                                    logicalJoin.getRowType(),
                                    logicalJoin.getSignature());
                }
                break;
            default:
                // Any algorithm type not listed above is rejected here.
                throw new IllegalArgumentException("Unexpected undefined logical join");
        }

        getProfiler().getRewriteTimer().stop();
        return federateRel;
    }

    /**
     * Resolves the scan's search request against the query registry, then applies the join field
     * mappings and the join query rewriter to it, in that order. The result becomes the only
     * operand of a copy of the scan's call. The physical scan keeps the logical table, types and
     * signature, switches to the physical convention, and carries the distribution, algorithm,
     * encoding and key offsets.
     */
    private DistributedTableScan createScan(LogicalScan logicalScan, Distribution distribution,
                                            JoinQueryBuilder.AlgoType algoType, FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
        RexSearchRequest rexSearchRequest =
                logicalScan.getRexSearch().resolve(getPlannerContext().getQueryRegistry());

        // Apply the runtime mappings to the search request
        JoinFieldMappingApplier runtimeMappingsRewriter =
                new JoinFieldMappingApplier(getRequestContext().getRequest(), getJobContext().getMappings());
        runtimeMappingsRewriter.applyJoinMappings(rexSearchRequest);

        JoinQueryRewriter toPhysicalOperandRule =
                new JoinQueryRewriter(getRequestContext().getRequest(), getJobContext().getMappings());

        rexSearchRequest.applyVisitor(toPhysicalOperandRule);

        RexCall rexCall = (RexCall) logicalScan.getCall();
        RexCall newRexCall =
                rexCall.clone(rexCall.getType(),  List.of(rexSearchRequest));
        // The scan must be a leaf with no inputs of its own.
        assert logicalScan.getInputs().size() == 0;
        return new DistributedTableScan(
                logicalScan.getCluster(),
                logicalScan.getTraitSet().replace(PhysicalNode.CONVENTION),
                newRexCall,
                logicalScan.getElementType(),
                logicalScan.getRowType(),
                logicalScan.getTable(),
                distribution,
                logicalScan.getSignature(),
                algoType,
                idFieldEncoding,
                keyOffsets
        );
    }

    /**
     * The join plan visitor walks the physical plan and produces the root task, to which the job's
     * cancellable task and task limiter are then attached.
     */
    private TaskNode buildTask(StageNode stageNode, PhysicalNode physicalRel) {
        getProfiler().getTaskTimer().start();
        JoinPlanVisitor visitor =
                new JoinPlanVisitor(getPlannerContext(), getRequestContext(), getJobContext(), stageNode);

        physicalRel.accept(visitor);
        TaskNode taskNode = visitor.getRootTask();
        taskNode.setCancellableTask(getJobContext().getTask());
        taskNode.setTaskLimiter(getJobContext().getTaskLimiter());
        getProfiler().getTaskTimer().stop();
        return taskNode;
    }

    private CompletableFuture<NodeResponse> startTask(RunnableContext runnableContext) {
        TaskNode taskNode = runnableContext.getTaskNode();
        // Gets the response future from the stored task, passing the job executor and the planner
        // context; executeJoinAsync wraps this future.
        return taskNode.getResponseFuture(getJobContext().getExecutor(), getPlannerContext());
    }

    @Override
    public CompletableFuture executeAsync(final StageNode stageNode) {
        return executeJoinAsync((JoinStage) stageNode);
    }

    @Override
    public void execute(final StageNode stageNode) {
        executeJoin((JoinStage) stageNode);
    }
}
