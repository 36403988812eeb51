/*
 * Plans and runs one join stage for the stage evaluator. planStage picks a join algorithm when the
 * logical join has none, turns the join into a physical relation, and builds a task tree from that
 * relation. executeStage then starts the tree's root task. The physical and runnable contexts are
 * stored on the stage node, so executeStage depends on planStage having run first for the same
 * node. Each step starts and stops its own timer on the shared evaluation context, and the node's
 * state moves from STARTED to TERMINATED or FAILED.
 */
package io.siren.federate.core.planner.join.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.distribution.Distribution;
import io.siren.federate.core.planner.job.distribution.DistributionFactory;
import io.siren.federate.core.planner.job.distribution.Partitioning;
import io.siren.federate.core.planner.rewrite.ExpressionNode;
import io.siren.federate.core.planner.job.logical.JoinRel;
import io.siren.federate.core.planner.job.logical.LogicalExchange;
import io.siren.federate.core.planner.job.logical.LogicalScan;
import io.siren.federate.core.planner.job.physical.BroadcastFederateJoin;
import io.siren.federate.core.planner.job.physical.FederateJoin;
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
import io.siren.federate.core.planner.job.transform.JoinTransformer;
import io.siren.federate.core.planner.job.transform.RuleSet;
import io.siren.federate.core.planner.job.transform.TransformerGraphs;
import io.siren.federate.core.planner.rules.join.BroadcastJoinRule;
import io.siren.federate.core.planner.rules.join.HashJoinRule;
import io.siren.federate.core.planner.rules.join.IndexJoinRule;
import io.siren.federate.core.planner.rules.join.RoutingJoinRule;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.rex.function.IdEncodingResolver;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.elasticsearch.action.search.SearchRequest;

public class JoinStagePlanner extends StageEvaluator {

  /**
   * Rule-driven rewriter that chooses a join algorithm; it is built once per planner and reused
   * for every stage this planner plans.
   */
  private final JoinTransformer joinTransformer;

  public JoinStagePlanner(EsContext esContext, JobContext jobContext,
      RequestContext requestContext) {
    super(esContext, jobContext, requestContext);
    // The constructor calls this overridable factory, so a subclass override runs before that
    // subclass's own fields are assigned.
    joinTransformer = createTransformer(esContext);
  }

  /**
   * Puts the hash, routing, broadcast and index join rules into one rule set named join and builds
   * a transformer graph from it. Every transformation the transformer applies is recorded on the
   * evaluation context.
   */
  protected JoinTransformer createTransformer(EsContext esContext) {
    final RuleSet join = new RuleSet("join");
    join.addRule(new HashJoinRule());
    join.addRule(new RoutingJoinRule());
    join.addRule(new BroadcastJoinRule());
    join.addRule(new IndexJoinRule());
    final TransformerGraphs.TransformerGraph transformerGraph = TransformerGraphs.build(join);
    return new JoinTransformer(esContext, transformerGraph,
        value -> getEvaluationContext().recordTransformation(value));
  }

  /**
   * Sets the physical and runnable contexts that executeStage reads later. The planning timer
   * wraps the optimization, physical-planning and task-building timers, so its measured time
   * includes theirs.
   */
  public void planStage(JoinStageNode stageNode) {
    getEvaluationContext().getPlanningTimer().start();
    stageNode.setState(StageNode.State.STARTED);
    final RelNodeHolder logicalContext = stageNode.getLogicalContext();

    // This may replace the join held by the logical exchange, so the physical join below is built
    // from the optimized join and not from the original input.
    final JoinRel logicalJoin = optimizeJoin(logicalContext);
    // create the physical join
    final FederateRel physicalRel = buildPhysicalJoin(logicalContext.getJoinRelNode(),
        logicalJoin);
    // create the physical plan context
    final PlanHolder physicalContext = new PlanHolder(physicalRel);
    stageNode.setPhysicalContext(physicalContext);

    // The task tree mirrors the physical relation: one search task per scan, plus a join task when
    // the plan has a join node.
    final TaskNode taskNode = buildTaskNode(stageNode, physicalRel);
    final TaskNodeHolder runnableContext = new TaskNodeHolder(taskNode);
    stageNode.setRunnableContext(runnableContext);
    getEvaluationContext().getPlanningTimer().stop();
  }

  /**
   * Starts the root task on the job's executor. When the task completes, a follow-up step on the
   * same executor marks the stage FAILED if there was an exception and TERMINATED otherwise, then
   * stops the execution timer. The returned future is the one from whenCompleteAsync, so callers
   * get the task's result or exception only after the state has been updated.
   */
  public CompletableFuture<TaskNodeResponse> executeStage(JoinStageNode stageNode) {
    getEvaluationContext().getExecutionTimer().start();
    final ExecutorService executorService = getJobContext().getExecutorService();

    CompletableFuture<TaskNodeResponse> responseCompletableFuture =
        runTask(stageNode.getRunnableContext());
    responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((result, exception) -> {
      if (exception != null) {
        stageNode.setState(StageNode.State.FAILED);
      } else {
        stageNode.setState(StageNode.State.TERMINATED);
      }
      getEvaluationContext().getExecutionTimer().stop();
    }, executorService);
    return responseCompletableFuture;
  }

  /**
   * Returns the join with its algorithm set. A null algorithm type means no rule has been applied
   * yet, so the transformer runs and its result replaces input 0 of the exchange.
   */
  private JoinRel optimizeJoin(RelNodeHolder context) {
    getEvaluationContext().getOptimizationTimer().start();
    JoinRel joinRel;
    final JoinRel logicalJoin = context.getJoinInput();
    // if the type of the join is NULL, we must optimize the join
    if (logicalJoin.getAlgoType() == null) {
      // optimize the join
      joinRel = (JoinRel) joinTransformer.transform(logicalJoin);
      // update the join inside the exchange
      context.getJoinRelNode().replaceInput(0, joinRel);
    } else {
      // The join already carries an algorithm, so it is used as planned and the exchange is left
      // untouched.
      joinRel = logicalJoin;
    }
    getEvaluationContext().getOptimizationTimer().stop();
    return joinRel;
  }

  /**
   * The condition is cast to a call whose first two operands are input references. The first
   * operand indexes the left row. The second indexes the concatenated left-plus-right row, so the
   * left field count is subtracted to get a position in the right row. Example: with 3 left fields
   * and a second operand index of 4, the right key offset is 4 - 3 = 1.
   */
  private FederateRel buildPhysicalJoin(LogicalExchange logicalExchange, JoinRel logicalJoin) {
    getEvaluationContext().getPhysicalPlanningTimer().start();

    final RexCall condition = (RexCall) logicalJoin.getCondition();
    // The encoding is resolved from the whole condition but applied only to right-side scans; the
    // left scan of a hash join always gets NONE.
    final FieldSettings.IdFieldEncoding idFieldEncoding = IdEncodingResolver.resolve(condition);
    final int leftKeyOffset = ((RexInputRef) condition.getOperands().get(0)).getIndex();
    final int rightKeyOffset =
        ((RexInputRef) condition.getOperands().get(1)).getIndex() - logicalJoin.getLeft()
            .getRowType().getFieldList().size();

    // The right operand must point past the left fields; this check runs only when assertions are
    // enabled.
    assert rightKeyOffset >= 0;

    final FederateRel federateRel;
    // Index, routing and broadcast joins produce one physical scan of the right side, distributed
    // by the exchange's table partitioning. A hash join produces scans of both sides wrapped in a
    // join node. Any other algorithm value reaches the default branch and throws.
    switch (logicalJoin.getAlgoType()) {
      case INDEX_JOIN:
      case ROUTING_JOIN:
      case BROADCAST_JOIN:
        // The outer exchange's partitioning must be a table partitioning; a fresh distribution is
        // built from it for the right scan.
        final Partitioning partitioning =
            ((Distribution) logicalExchange.getDistribution()).getPartitioning();
        assert partitioning instanceof Partitioning.TablePartitioning;
        final Partitioning.TablePartitioning tablePartitioning =
            (Partitioning.TablePartitioning) partitioning;
        final Distribution distribution = DistributionFactory.of(tablePartitioning);
        // The right input's first input must be a logical scan; that scan alone becomes the whole
        // physical plan for this stage.
        federateRel = buildPhysicalScan((LogicalScan) logicalJoin.getRight().getInput(0),
            distribution, logicalJoin.getAlgoType(),
            // the custom encoding of the key if there is a function on it
            idFieldEncoding,
            // the position of the key in the right dataset
            new int[] {rightKeyOffset});
        break;
      case HASH_JOIN:
        // For a hash join, both sides must be exchanges that wrap logical scans, and each scan
        // keeps the distribution of its own exchange.
        final LogicalExchange leftExchange = (LogicalExchange) logicalJoin.getLeft();
        final FederateScan leftScan = buildPhysicalScan((LogicalScan) leftExchange.getInput(),
            (Distribution) leftExchange.getDistribution(), logicalJoin.getAlgoType(),
            // there is no function on join key from the left dataset
            FieldSettings.IdFieldEncoding.NONE,
            // the position of the key in the left dataset
            new int[] {leftKeyOffset});

        final LogicalExchange rightExchange = (LogicalExchange) logicalJoin.getRight();
        final FederateScan rightScan = buildPhysicalScan((LogicalScan) rightExchange.getInput(),
            (Distribution) rightExchange.getDistribution(), logicalJoin.getAlgoType(),
            // the custom encoding of the key if there is a function on it
            idFieldEncoding,
            // the position of the key in the right dataset
            new int[] {rightKeyOffset});

        // The broadcast flag chooses the join node class. Both classes take the same scans,
        // condition, outer exchange distribution, row type and join settings.
        if (logicalJoin.isBroadcast()) {
          federateRel =
              new BroadcastFederateJoin(logicalJoin.getCluster(), leftScan, rightScan,
                  logicalJoin.getCondition(), (Distribution) logicalExchange.getDistribution(),
                  logicalJoin.getRowType(),
                  logicalJoin.getJoinSettings());
        } else {
          federateRel =
              new FederateJoin(logicalJoin.getCluster(), leftScan, rightScan,
                  logicalJoin.getCondition(), (Distribution) logicalExchange.getDistribution(),
                  logicalJoin.getRowType(),
                  logicalJoin.getJoinSettings());
        }
        break;
      default:
        throw new IllegalArgumentException("Unexpected undefined logical join");
    }
    getEvaluationContext().getPhysicalPlanningTimer().stop();
    return federateRel;
  }

  /**
   * Build a physical scan from a logical scan.
   * - The runtime mappings needed by the expression tree are set on the SearchRequest
   * - The expression tree is rewritten over the physical operands
   */
  private FederateScan buildPhysicalScan(LogicalScan logicalScan, Distribution distribution,
      JoinQueryBuilder.AlgoType algoType,
      FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
    final ExpressionNode expressionTree = logicalScan.getExpression();
    // first we apply function that needs runtime fields
    final RuntimeMappingsRewriter runtimeFieldsRewriter = new RuntimeMappingsRewriter(
        getRequestContext().getJobId(), getJobContext().getStageTracker());
    // The runtime-mappings rewriter reads the original expression tree and the table and returns a
    // search request. That request is attached to the scan through withExpression, while the
    // scan's original search request is passed separately.
    final SearchRequest rewrittenRequest =
        runtimeFieldsRewriter.apply(expressionTree, logicalScan.getTable());
    // This second rewriter uses the same job id and stage tracker and also reads the original
    // tree, so the two rewrites do not depend on each other's output.
    final PhysicalOperandRewriter physicalMappingRewriter =
        new PhysicalOperandRewriter(getRequestContext().getJobId(),
            getJobContext().getStageTracker());
    // rewrites expressions on search fields (aka real fields over physical fields)
    final ExpressionNode searchPhysicalExpression = expressionTree.accept(physicalMappingRewriter);
    // The physical scan keeps the logical scan's inputs, types, physical fields and original
    // search request, and switches its traits to the physical convention. It also carries the
    // rewritten expression, the distribution, the algorithm, the key encoding and the key offsets
    // used by the task builder.
    return new FederateScan(logicalScan.getCluster(),
        logicalScan.getTraitSet().replace(FederateRel.CONVENTION),
        logicalScan.getInputs(),
        logicalScan.withExpression(searchPhysicalExpression, rewrittenRequest),
        logicalScan.getElementType(), logicalScan.getRowType(),
        logicalScan.getSearchRequest(),
        distribution, logicalScan.getPhysicalFields(),
        algoType, idFieldEncoding, keyOffsets);
  }

  /**
   * Physical data signatures are passed to the builder only when the logical join has nested
   * stages; otherwise an empty set is passed, and scan tasks get no input data ids.
   */
  private TaskNode buildTaskNode(StageNode stageNode, FederateRel physicalRel) {
    getEvaluationContext().getTaskBuildingTimer().start();
    /*
     * Create the search tasks from the stage.
     *
     * The physical data signatures of the stage are only given to the task tree when the
     * logical join has nested stages.
     */
    final TaskTreeBuilder visitor =
        new TaskTreeBuilder(getEsContext(), getRequestContext(), getJobContext(),
            stageNode.getLogicalContext().getJoinInput().hasNestedStages()
                ? stageNode.getPhysicalDataSignatures() : Collections.emptySet());
    // After the visit, the builder's stack must hold exactly one task, which becomes the root.
    physicalRel.accept(visitor);
    final TaskNode taskNode = visitor.getRootTask();
    // Only the root receives the job's task and concurrent task limiter.
    taskNode.setTask(getJobContext().getTask());
    taskNode.setConcurrentTaskLimiter(getJobContext().getConcurrentTaskLimiter());
    getEvaluationContext().getTaskBuildingTimer().stop();
    return taskNode;
  }

  private CompletableFuture<TaskNodeResponse> runTask(TaskNodeHolder runnableContext) {
    final TaskNode taskNode = runnableContext.getTaskNode();
    // Starting the root is expected to run the whole tree; the returned future completes when the
    // root's response is ready.
    return taskNode.start(getJobContext().getExecutorService(), getEsContext());
  }

  /**
   * Generic evaluator entry point for execution; a node that is not a JoinStageNode fails the
   * cast.
   */
  @Override
  public CompletableFuture evaluateAsync(StageNode stageNode) {
    return executeStage((JoinStageNode) stageNode);
  }

  /**
   * Generic evaluator entry point for planning; it only plans and does not start any task.
   */
  @Override
  public void evaluateStage(StageNode stageNode) {
    planStage((JoinStageNode) stageNode);
  }
}
