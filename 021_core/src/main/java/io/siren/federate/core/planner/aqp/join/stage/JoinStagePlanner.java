/*
 * Plans and runs one join stage in two asynchronous steps on the job executor. prepare
 * (startStage) lets the cost-based optimizer pick a join algorithm when the logical join has none.
 * It then turns the chosen join into a physical tree of scan and join nodes and converts that tree
 * into a task tree through PhysicalTaskVisitor, storing both on the stage node. execute
 * (stopStage) runs that task tree, sets the stage status from the outcome and releases the stage's
 * relational nodes from the job blackboard. execute reads the runnable context that prepare sets,
 * so prepare's future must complete first. Accumulator timers bracket the prepare, optimize,
 * physical-plan, task-build and execute phases.
 */
package io.siren.federate.core.planner.aqp.join.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;
import io.siren.federate.core.planner.aqp.fields.FederateRel;
import io.siren.federate.core.planner.aqp.fields.HashJoinNode;
import io.siren.federate.core.planner.aqp.fields.NestedLoopJoinNode;
import io.siren.federate.core.planner.aqp.fields.RuntimeMappingsRewriter;
import io.siren.federate.core.planner.aqp.fields.ToPhysicalOperandRule;
import io.siren.federate.core.planner.aqp.fields.ExistsFilterVisitor;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.optimizer.CostBasedOptimizer;
import io.siren.federate.core.planner.aqp.optimizer.RuleSet;
import io.siren.federate.core.planner.aqp.optimizer.TransformerGraphs;
import io.siren.federate.core.planner.aqp.relbuild.Distributions;
import io.siren.federate.core.planner.aqp.relbuild.PartitionedDistribution;
import io.siren.federate.core.planner.aqp.relbuild.Partitioning;
import io.siren.federate.core.planner.aqp.relbuild.SearchRex;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;
import io.siren.federate.core.planner.aqp.rules.join.BroadcastJoinRule;
import io.siren.federate.core.planner.aqp.rules.join.HashJoinRule;
import io.siren.federate.core.planner.aqp.rules.join.IndexJoinRule;
import io.siren.federate.core.planner.aqp.rules.join.RoutingJoinRule;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.stage.PlanNode;
import io.siren.federate.core.planner.aqp.stage.ScanRelWrapper;
import io.siren.federate.core.planner.aqp.stage.StageEvaluator;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.TaskNodeWrapper;
import io.siren.federate.core.planner.joinrules.JoinEncodingUtil;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;

public class JoinStagePlanner extends StageEvaluator {

    /**
     * Built once per planner from the join rule set and used only for joins whose algorithm type
     * is still null.
     */
    private final CostBasedOptimizer transformer;

    public JoinStagePlanner(
        PlannerServices esContext,
        JobContext jobContext,
        RequestContext requestContext) {
        super(esContext, jobContext, requestContext);
        this.transformer = createTransformer(esContext, jobContext, requestContext);
    }

    /**
     * Puts the hash, routing, broadcast and index join rules into one rule set named "join" and
     * wraps its transformer graph in a cost-based optimizer that uses the request's optimizer
     * settings.
     */
    protected CostBasedOptimizer createTransformer(
        PlannerServices esContext,
        JobContext jobContext,
        RequestContext requestContext) {
        var join = new RuleSet("join");
        join.addRule(new HashJoinRule());
        join.addRule(new RoutingJoinRule());
        join.addRule(new BroadcastJoinRule());
        join.addRule(new IndexJoinRule());

        var transformerGraph = TransformerGraphs.create(join);
        // Each result the optimizer reports is passed to this planner's accumulator.
        return new CostBasedOptimizer(esContext, jobContext, requestContext.getOptimizerSettings(), transformerGraph,
            r -> getAccumulator().accumulate(r)
        );
    }

    /**
     * The prepare timer starts here and stops only at the end of the async callback, so it also
     * covers optimizing, physical planning and task building; the returned future completes once
     * the physical and runnable contexts are set on the stage node.
     */
    public CompletableFuture<Void> startStage(JoinStageNode stageNode) {
        getAccumulator().prepareTimer().start();
        stageNode.setStatus(StageNode.Status.STARTED);

        PlanNode logicalContext = stageNode.getLogicalContext();

        var logicalJoinFuture = prepareLogicalJoin(logicalContext);
        // If the logical join future fails, this callback is skipped and the returned future
        // completes with that exception, leaving both contexts unset.
        return logicalJoinFuture.thenAcceptAsync(logicalJoin -> {
            // generate the tasks
            FederatePhysicalNode physicalRel = buildPhysicalJoin(logicalContext.getTopOperator(), logicalJoin);
            var physicalContext = new ScanRelWrapper(physicalRel);
            stageNode.setPhysicalContext(physicalContext);
            TaskNode taskNode = buildTask(stageNode, physicalRel);
            var runnableContext = new TaskNodeWrapper(taskNode);
            stageNode.setRunnableContext(runnableContext);

            getAccumulator().prepareTimer().stop();
        }, getJobContext().getExecutor());
    }

    /**
     * Runs the task tree built by startStage, so startStage's future must have completed; the
     * completion handler sets the status to FAILED or TERMINATED and then releases resources.
     */
    public CompletableFuture<TaskNodeResponse> stopStage(JoinStageNode stageNode) {
        getAccumulator().executeTimer().start();
        var executorService = getJobContext().getExecutor();

        var responseCompletableFuture = runTask(stageNode.getRunnableContext());
        // whenCompleteAsync runs on success and on failure alike and passes the original result or
        // exception through to the caller unchanged.
        responseCompletableFuture = responseCompletableFuture.whenCompleteAsync(
            (aVoid, exception) -> {
                if (exception != null) {
                    stageNode.setStatus(StageNode.Status.FAILED);
                } else {
                    stageNode.setStatus(StageNode.Status.TERMINATED);
                }

                var blackboard = getJobContext().getBlackboard();
                // Each node named by getRelNodes is released from the blackboard as a REL_NODE
                // resource.
                stageNode.getRelNodes().forEach(id -> blackboard.release(ResourceType.REL_NODE, id, true));

                getAccumulator().executeTimer().stop();
            }, executorService);
        return responseCompletableFuture;
    }

    /**
     * A join that already has an algorithm type is returned as a completed future. Otherwise the
     * optimizer picks one, and the result is written back as input 0 of the top operator so the
     * exchange above points at the chosen join. The optimize timer is stopped in both branches.
     */
    private CompletableFuture<LogicalJoin> prepareLogicalJoin(PlanNode context) {
        getAccumulator().optimizeTimer().start();
        LogicalJoin logicalJoin = context.getChildOperator();
        CompletableFuture<LogicalJoin> out;
        if (logicalJoin.getAlgoType() == null) {
            CompletableFuture<RelNode> future = transformer.optimize(logicalJoin);
            // replace the previous input with the selected join
            out = future.thenApplyAsync(relNode -> {
                // Relies on the optimizer returning a LogicalJoin; any other node type throws
                // ClassCastException inside the future.
                var join = (LogicalJoin) relNode;
                context.getTopOperator().replaceInput(0, join);
                getAccumulator().optimizeTimer().stop();
                return join;
            }, getJobContext().getExecutor());
        } else {
            getAccumulator().optimizeTimer().stop();
            out = CompletableFuture.completedFuture(logicalJoin);
        }
        return out;
    }

    /**
     * Walks the join condition to collect paired key offsets, then builds the physical join for
     * the chosen algorithm. Example: with 3 left fields and AND(=($1,$4), =($0,$3)), left offsets
     * become [1,0] and right offsets [1,0], and the i-th entries of the two lists always come from
     * the same equality.
     */
    private FederatePhysicalNode buildPhysicalJoin(LogicalExchange logicalExchange, LogicalJoin logicalJoin) {
        getAccumulator().physicalPlanTimer().start();

        List<Integer> leftKeyOffsetsList = new ArrayList<>();
        List<Integer> rightKeyOffsetsList = new ArrayList<>();
        Map<Integer, FieldSettings.IdFieldEncoding> rightEncoding = new HashMap<>();

        // assumes that each equality lists the left key before the right key
        int leftSize = logicalJoin.getLeft().getRowType().getFieldList().size();
        // The visitor is deep (true), so operands are visited recursively; visitCall and
        // visitInputRef only forward to the join-specific methods below.
        logicalJoin.getCondition().accept(new RexVisitorImpl<Void>(true) {
            private RexInputRef leftRef;
            private RexInputRef rightRef;
            // The refs are reset before the operands are visited, so each comparison records only
            // its own two references. Under an AND, each child call resets and records for itself
            // before the AND's own check skips it.
            public Void visitJoinCall(RexCall call) {
                leftRef = null;
                rightRef = null;
                super.visitCall(call);

                // Only the leaf comparisons add a key pair; an AND contributes nothing beyond
                // grouping its children.
                if (!call.isA(SqlKind.AND)) {
                    int rightOffset = rightRef.getIndex() - leftSize;
                    int leftOffset = leftRef.getIndex();
                    leftKeyOffsetsList.add(leftOffset);
                    rightKeyOffsetsList.add(rightOffset);

                    // The id encoding is derived from the comparison call and keyed by right
                    // offset, so a right key that appears in two equalities keeps the last
                    // encoding.
                    rightEncoding.put(rightOffset, JoinEncodingUtil.encodingOf(call));
                }
                return null;
            }
            // The first reference met in a comparison becomes the left key and the second the
            // right key; a third reference in the same call throws IllegalArgumentException.
            public Void visitJoinInput(RexInputRef inputRef) {
                if (leftRef == null) {
                    leftRef = inputRef;
                } else if (rightRef == null) {
                    rightRef = inputRef;
                } else {
                    throw new IllegalArgumentException("Unexpected number of operands: a join should have 2");
                }
                return super.visitInputRef(inputRef);
            }

            @Override
            public Void visitCall(RexCall call) {
                return visitJoinCall(call);
            }

            @Override
            public Void visitInputRef(RexInputRef inputRef) {
                return visitJoinInput(inputRef);
            }
        });
        // Unboxed into arrays because the physical scans take key offsets as int[].
        int[] leftKeyOffsets = leftKeyOffsetsList.stream().mapToInt(i -> i).toArray();
        int[] rightKeyOffsets = rightKeyOffsetsList.stream().mapToInt(i -> i).toArray();

        FederatePhysicalNode federateRel;
        // Index, broadcast and routing joins turn only the right scan into a physical node and
        // broadcast it over the exchange's table partitioning. Hash joins convert both sides, each
        // with its own exchange distribution. Any other algorithm type throws
        // IllegalArgumentException.
        switch (logicalJoin.getAlgoType()) {
            case INDEX_JOIN:
            case BROADCAST_JOIN:
            case ROUTING_JOIN:
                // Casts assume the exchange has a partitioned distribution over a table
                // partitioning; the assert is checked only when assertions are enabled.
                var partitioning = ((PartitionedDistribution)logicalExchange.getDistribution()).getPartitioning();
                assert partitioning instanceof  Partitioning.TablePartitioning;
                var tablePartitioning = (Partitioning.TablePartitioning) partitioning;
                var distribution = Distributions.broadcast(tablePartitioning);
                federateRel = toPhysicalScan((FederatedTableFunctionScan)logicalJoin.getRight().getInput(0), distribution, logicalJoin.getAlgoType(),
                    rightEncoding, rightKeyOffsets);
                break;
            case HASH_JOIN:
                var leftExchange = (LogicalExchange)logicalJoin.getLeft();
                // The left scan gets an empty encoding map because encodings are collected only
                // for right-side keys.
                FederateRel leftScan = toPhysicalScan((FederatedTableFunctionScan)leftExchange.getInput(), (PartitionedDistribution)leftExchange.getDistribution(),
                    logicalJoin.getAlgoType(), Map.of(), leftKeyOffsets);

                var rightExchange = (LogicalExchange)logicalJoin.getRight();
                FederateRel rightScan = toPhysicalScan((FederatedTableFunctionScan)rightExchange.getInput(), (PartitionedDistribution)rightExchange.getDistribution(),
                    logicalJoin.getAlgoType(), rightEncoding, rightKeyOffsets);

                // A semi join is built as a nested loop join node and any other hash join as a
                // hash join node; both take the exchange's distribution and the join's row type
                // and signature.
                if (logicalJoin.isSemiJoin()) {
                    federateRel = new NestedLoopJoinNode(logicalJoin.getCluster(),
                        leftScan, rightScan,
                        logicalJoin.getCondition(), (PartitionedDistribution) logicalExchange.getDistribution(),
                        logicalJoin.getRowType(), logicalJoin.getSignature());
                } else {
                    federateRel = new HashJoinNode(logicalJoin.getCluster(),
                        leftScan, rightScan,
                        logicalJoin.getCondition(), (PartitionedDistribution) logicalExchange.getDistribution(),
                        logicalJoin.getRowType(), logicalJoin.getSignature());
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected undefined logical join");
        }
        getAccumulator().physicalPlanTimer().stop();
        return federateRel;
    }

    /**
     * Copies the scan's search request into a SearchRex, applies runtime-mapping rewrites,
     * replaces logical operands with physical ones and adds exists filters on the key columns. It
     * then clones the scan call with the rewritten search as its only operand and builds a
     * FederateRel in the physical convention that carries the distribution, algorithm, encodings
     * and key offsets.
     */
    private FederateRel toPhysicalScan(FederatedTableFunctionScan logicalScan,
                                             PartitionedDistribution distribution,
                                             JoinQueryBuilder.AlgoType algoType,
                                             Map<Integer, FieldSettings.IdFieldEncoding> idFieldEncoding,
                                             int[] keyOffsets) {
        SearchRex rexSearchRequest = logicalScan.getSearchRequest().toSearchRex(getEsContext().getRequestCopier());
        var runtimeMappingsRewriter = new RuntimeMappingsRewriter(getJobContext());
        runtimeMappingsRewriter.rewrite(rexSearchRequest);
        // substitute the logical operand
        ToPhysicalOperandRule toPhysicalOperandRule = new ToPhysicalOperandRule(getRequestContext().getRequestKey(),
            getJobContext().getFieldResolver(), getEsContext().getClusterService());
        rexSearchRequest.applyRule(toPhysicalOperandRule);
        // add the filter conditions on the keys
        rexSearchRequest.applyVisitor(new ExistsFilterVisitor(logicalScan.getRowType(), logicalScan.getIndexTable(), keyOffsets));

        final RexCall rexCall = (RexCall) logicalScan.getCall();
        // The clone keeps the call's type but swaps in the rewritten search as its only operand.
        final RexCall newRexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));

        // A table function scan is expected to be a leaf with no inputs.
        assert logicalScan.getInputs().isEmpty();

        return new FederateRel(
            logicalScan.getCluster(),
            logicalScan.getTraitSet().replace(FederatePhysicalNode.CONVENTION), newRexCall,
            logicalScan.getElementType(), logicalScan.getRowType(),
            logicalScan.getIndexTable(),
            distribution, logicalScan.getSignature(),
            algoType, idFieldEncoding, keyOffsets);
    }

    /**
     * The visitor walks the physical tree and leaves one root task for the whole tree; the
     * task-build timer covers only this conversion.
     */
    private TaskNode buildTask(StageNode stageNode, FederatePhysicalNode physicalRel) {
        getAccumulator().taskBuildTimer().start();
        // We convert the physical relationship to operational tasks.
        PhysicalTaskVisitor visitor = new PhysicalTaskVisitor(getEsContext(), getRequestContext(), getJobContext(), stageNode);
        physicalRel.accept(visitor);
        TaskNode taskNode = visitor.getResultTask();
        getAccumulator().taskBuildTimer().stop();
        return taskNode;
    }

    private CompletableFuture<TaskNodeResponse> runTask(TaskNodeWrapper runnableContext) {
        TaskNode taskNode = runnableContext.getTaskNode();
        // Run the task
        return taskNode.getOrStartFuture(getJobContext().getExecutor(), getEsContext());
    }

    /**
     * Maps the generic execute step to stopStage; any stage that is not a JoinStageNode causes a
     * ClassCastException.
     */
    @Override
    public CompletableFuture execute(final StageNode stageNode) {
        return stopStage((JoinStageNode) stageNode);
    }

    /**
     * Maps the generic prepare step to startStage, with the same cast requirement.
     */
    @Override
    public CompletableFuture prepare(final StageNode stageNode) {
        return startStage((JoinStageNode) stageNode);
    }
}
