package io.siren.federate.core.planner.a.k.join;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.LogicalScan;
import io.siren.federate.core.planner.aqp.optimizer.TransformerGraphs;
import io.siren.federate.core.planner.aqp.optimizer.TransformerGroup;
import io.siren.federate.core.planner.aqp.optimizer.TransformerPlanner;
import io.siren.federate.core.planner.aqp.optimizer.transformer.JoinAlgoTransformer;
import io.siren.federate.core.planner.aqp.optimizer.transformer.JoinDistributionTransformer;
import io.siren.federate.core.planner.aqp.optimizer.transformer.JoinExchangeTransformer;
import io.siren.federate.core.planner.aqp.optimizer.transformer.JoinReorderTransformer;
import io.siren.federate.core.planner.aqp.physical.PhysicalDataSignature;
import io.siren.federate.core.planner.aqp.physical.PhysicalHashJoin;
import io.siren.federate.core.planner.aqp.physical.PhysicalRel;
import io.siren.federate.core.planner.aqp.physical.PhysicalScan;
import io.siren.federate.core.planner.aqp.physical.PhysicalSemiJoin;
import io.siren.federate.core.planner.aqp.physical.RuntimeMappingsRewriter;
import io.siren.federate.core.planner.aqp.physical.ToPhysicalOperandRule;
import io.siren.federate.core.planner.aqp.rex.DistributionTrait;
import io.siren.federate.core.planner.aqp.rex.Distributions;
import io.siren.federate.core.planner.aqp.rex.Partitioning;
import io.siren.federate.core.planner.aqp.rex.RexSearchRequest;
import io.siren.federate.core.planner.aqp.stage.LogicalContext;
import io.siren.federate.core.planner.aqp.stage.PhysicalContext;
import io.siren.federate.core.planner.aqp.stage.RunnableContext;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageRunner;
import io.siren.federate.core.planner.aqp.task.TaskNode;
import io.siren.federate.core.planner.aqp.task.TaskResult;
import io.siren.federate.core.planner.common.join.IdFieldEncodingResolver;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

/**
 * Plans and runs one join stage. Planning turns the stage's logical join into a physical plan and
 * then into a task tree. Execution runs that tree asynchronously and records the stage's final
 * state.
 */
public class JoinStageRunner extends StageRunner {

  private final TransformerPlanner planner;

  public JoinStageRunner(PlannerContext esContext, JobContext jobContext, RequestContext requestContext) {
    super(esContext, jobContext, requestContext);
    this.planner = createPlanner(esContext);
  }

  /**
   * Creates a planner to optimize the join logical node
   */
  protected TransformerPlanner createPlanner(PlannerContext esContext) {

    TransformerGroup transformerGroup = new TransformerGroup("join");
    transformerGroup.add(new JoinReorderTransformer());
    transformerGroup.add(new JoinAlgoTransformer());
    transformerGroup.add(new JoinDistributionTransformer());

    // Should be the last transformer
    transformerGroup.add(new JoinExchangeTransformer());

    TransformerGraphs.Graph program = TransformerGraphs.of(transformerGroup);
    return new TransformerPlanner(esContext, program,
        r -> getStats().recordTransformation(r));
  }

  public void planStage(JoinStage stageNode) {
    // Create the context part of this stage
    getStats().planning().start();
    stageNode.setState(StageNode.State.STARTED);

    LogicalContext logicalContext = stageNode.getLogicalContext();

    // Optimize and transform the logical plan into a physical plan
    LogicalJoin logicalJoin = optimizeJoin(logicalContext);
    PhysicalRel physicalRel = createPhysicalJoin(logicalContext.getExchange(),
        logicalJoin);

    // Create the physical part context
    PhysicalContext physicalContext = new PhysicalContext(physicalRel);
    stageNode.setPhysicalContext(physicalContext);

    // Create the runnable part of this stage
    TaskNode taskNode = createTaskNode(stageNode, physicalRel);
    RunnableContext runnableContext = new RunnableContext(taskNode);
    stageNode.setRunnableContext(runnableContext);
    // Stage is "planned"
    getStats().planning().stop();
  }

  /**
   * Runs a join stage asynchronously
   */
  public CompletableFuture<TaskResult> executeStageAsync(JoinStage stageNode) {
    getStats().execution().start();

    // Create the appropriate actions to run on each node
    // Run this action on each remote node of the join cluster

    ExecutorService executorService = getJobContext().getExecutor();
    CompletableFuture<TaskResult> responseCompletableFuture =
        executeTask(stageNode.getRunnableContext());

    // Change stage state according to the completion of the distributed query
    responseCompletableFuture = responseCompletableFuture.whenCompleteAsync((aVoid, exception) -> {
      // A failed task tree marks the stage FAILED and a normal result marks it TERMINATED. The
      // execution timer is stopped in both cases.
      if (exception != null) {
        stageNode.setState(StageNode.State.FAILED);
      } else{
        stageNode.setState(StageNode.State.TERMINATED);
      }
      getStats().execution().stop();
    }, executorService);
    return responseCompletableFuture;
  }

  /**
   * Optimize the logical join (ie: to turn this join to another algo, etc.).
   *
   * @param context context of this logical join.
   * @return the optimized logical join.
   */
  private LogicalJoin optimizeJoin(LogicalContext context) {
    getStats().optimization().start();

    LogicalJoin logicalJoin;
    logicalJoin = context.getJoin();
    // A null algo type means the join has not been optimized yet. Once the planner has chosen an
    // algo, planning the same stage again skips the optimizer and reuses the stored join.
    if (logicalJoin.getAlgoType() == null) {
      // This optimization should not be done twice.
      logicalJoin = (LogicalJoin) planner
          .optimize(logicalJoin);
      // Puts the optimized join back as input 0 of the output exchange, so the logical context
      // holds the optimized tree afterwards.
      context.getExchange().replaceInput(0, logicalJoin);
    }

    getStats().optimization().stop();
    return logicalJoin;
  }

  /**
   * Creates a physical join out of a logical join and its input (sub task)
   *
   * @param logicalExchange the exchange at the output of the requested logical join.
   * @param logicalJoin the logical join to turn into a physical join.
   * @return a physical join.
   */
  private PhysicalRel createPhysicalJoin(
      LogicalExchange logicalExchange,
      LogicalJoin logicalJoin) {
    getStats().physicalPlanning().start();

    // The condition must be a call whose first two operands are input refs. The left ref indexes
    // the left row, and the right ref indexes the concatenated left+right row. Example: with 3
    // left fields, a right ref of 4 gives rightKeyOffset 1.
    RexCall condition = (RexCall) logicalJoin.getCondition();
    FieldSettings.IdFieldEncoding idFieldEncoding = IdFieldEncodingResolver.resolve(condition);
    // Column offset of the left part of the join condition
    int leftKeyOffset = ((RexInputRef) condition.getOperands().get(0)).getIndex();
    // Column offset of the right part of the join condition (relatively to the right input)
    int rightKeyOffset =
        ((RexInputRef) condition.getOperands().get(1)).getIndex()
            - logicalJoin.getLeft().getRowType().getFieldList().size();
    assert (rightKeyOffset >= 0);

    PhysicalRel federateRel;
    switch (logicalJoin.getAlgoType()) {
      // Both inputs must be exchanges wrapping a LogicalScan, or the casts throw
      // ClassCastException. Only the right scan gets the id field encoding resolved from the
      // condition; the left scan always uses NONE.
      case HASH_JOIN:
        // The left exchange is the accessor to the hash-distributed subtree filled with the
        // original left child.
        // The right exchange is the accessor to the hash-distributed subtree filled with the
        // original right child.
        LogicalExchange leftExchange =
            (LogicalExchange) logicalJoin.getLeft();

        // Replace left scan with scan from left index
        PhysicalScan leftScan = createPhysicalScan(
            (LogicalScan) leftExchange.getInput(),
            (DistributionTrait) leftExchange.getDistribution(),
            logicalJoin.getAlgoType(), FieldSettings.IdFieldEncoding.NONE, new int[] {leftKeyOffset});

        LogicalExchange rightExchange =
            (LogicalExchange) logicalJoin.getRight();

        // Replace right search with scan on right index
        PhysicalScan rightScan = createPhysicalScan(
            (LogicalScan) rightExchange.getInput(),
            (DistributionTrait) rightExchange.getDistribution(),
            logicalJoin.getAlgoType(), idFieldEncoding, new int[] {rightKeyOffset});

        // Semi and hash joins take the same arguments. The output distribution comes from the
        // exchange above the join, not from either input.
        if (logicalJoin.isSemiJoin()) {
          federateRel = new PhysicalSemiJoin(
              logicalJoin.getCluster(),
              leftScan,
              rightScan,
              logicalJoin.getCondition(),
              (DistributionTrait) logicalExchange.getDistribution(),
              logicalJoin.getRowType(),
              logicalJoin.toSignature());
        } else {
          federateRel = new PhysicalHashJoin(
              logicalJoin.getCluster(),
              leftScan,
              rightScan,
              logicalJoin.getCondition(),
              (DistributionTrait) logicalExchange.getDistribution(),
              logicalJoin.getRowType(),
              logicalJoin.toSignature());
        }
        break;

      // These algos yield a single scan of the right input and no join node. The left input is not
      // used here.
      case BROADCAST_JOIN:
      case INDEX_JOIN:
      case ROUTING_JOIN:
        // The right exchange is the accessor to the table-distributed subtree filled with the
        // original right child.
        // The join cannot be executed on the left child because its data is not located on the
        // appropriate nodes: the join will be done on the nodes hosting the right subtree.
        // The left exchange is destroyed: the data from this node can be removed from the
        // runtimeSession.
        Partitioning partitioning = ((DistributionTrait) logicalExchange.getDistribution()).getPartitioning();
        // Checked only when assertions are enabled; otherwise a non-table partitioning fails with
        // ClassCastException on the next line.
        assert partitioning instanceof Partitioning.TablePartitioning;
        Partitioning.TablePartitioning tablePartitioning =
            (Partitioning.TablePartitioning) partitioning;
        DistributionTrait distribution = Distributions
            .of(tablePartitioning);

        // The right exchange is the accessor to the table-distributed subtree filled with the
        // original right child.
        // The join cannot be executed on the left child because its data is not located on the
        // appropriate nodes: the join will be done on the nodes hosting the right subtree.
        // The left exchange is destroyed: the data from this node can be removed from the session.
        federateRel = createPhysicalScan(
            (LogicalScan) logicalJoin.getRight().getInput(0),
            distribution,
            logicalJoin.getAlgoType(),
            idFieldEncoding,
            new int[] {rightKeyOffset});
        break;
      // A null algo type throws NullPointerException at the switch itself, so this branch only
      // catches other enum constants.
      default:
        throw new IllegalArgumentException("Unexpected undefined logical join");
    }

    getStats().physicalPlanning().stop();
    return federateRel;
  }

  private PhysicalScan createPhysicalScan(
      LogicalScan logicalScan,
      DistributionTrait distribution,
      JoinQueryBuilder.AlgoType joinAlgo,
      FieldSettings.IdFieldEncoding idFieldEncoding,
      int[] keyOffsets) {
    // The rewrites below act on the result of copy(), not on the logical scan's own request.
    // Runtime mappings are rewritten before operands are converted to physical search nodes. Both
    // steps are scoped by request id and job session.
    RexSearchRequest rexSearchRequest = logicalScan.getSearchRequest()
        .copy(getEsContext().getXContentRegistry());
    RuntimeMappingsRewriter runtimeMappingsRewriter =
        new RuntimeMappingsRewriter(getRequestContext().getRequestId(), getJobContext().getSession());
    runtimeMappingsRewriter.rewrite(rexSearchRequest);

    // Rewrites the operand of search nodes into physical search nodes.
    ToPhysicalOperandRule toPhysicalOperandRule =
        new ToPhysicalOperandRule(getRequestContext().getRequestId(), getJobContext().getSession());
    rexSearchRequest.apply(toPhysicalOperandRule);

    RexCall rexCall = (RexCall) logicalScan.getCall();
    // Keeps the call's type and replaces its operands with the single rewritten search request.
    RexCall newRexCall =
        rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));

    // A scan must be a leaf node.
    assert (logicalScan.getInputs().size() == 0);
    PhysicalScan result =
        new PhysicalScan(
            logicalScan.getCluster(),
            logicalScan.getTraitSet()
                .replace(PhysicalRel.CONVENTION),
            newRexCall,
            logicalScan.getElementType(),
            logicalScan.getRowType(),
            logicalScan.getFields(),
            distribution,
            logicalScan.toSignature(),
            joinAlgo,
            idFieldEncoding,
            keyOffsets
        );
    return result;
  }
  /**
   * Creates a tree of sub tasks based on the provided physical plan.
   *
   * @param stageNode the stage to process.
   * @param physicalRel the root of the physical plan to process.
   * @return a tree of sub tasks.
   */
  private TaskNode createTaskNode(
      StageNode stageNode,
      PhysicalRel physicalRel) {
    getStats().taskBuilding().start();

    // Build the tree of tasks
    // Get all data node identifier involved in this query
    Set<PhysicalDataSignature> dataIds = Collections.emptySet();
    // Input data signatures reach the search tasks only when the join depends on a previous stage.
    // Otherwise the set stays empty and no input data ids are set.
    if (stageNode.getLogicalContext().getJoin().dependsOnPreviousStage()) {
      dataIds = stageNode.getInputDataSignatures();
    }
    TaskTreeBuilder visitor = new TaskTreeBuilder(
        getEsContext(),
        getRequestContext(),
        getJobContext(),
        dataIds);
    // The visitor leaves exactly one task on its stack, which becomes the root of the tree.
    physicalRel.accept(visitor);
    // The created tree is rooted on one task node
    TaskNode taskNode = visitor.getRootTask();
    // Need to keep track of the stages targeted by this task
    taskNode.setJobId(getJobContext().getJobId());
    taskNode.setStageTracker(getJobContext().getStageTracker());

    getStats().taskBuilding().stop();
    return taskNode;
  }

  /**
   * Executes the provided task.
   *
   * @param runnableContext the task context to be executed.
   * @return the encapsulated response of the request.
   */
  private CompletableFuture<TaskResult> executeTask(RunnableContext runnableContext) {
    // Runs the query
    TaskNode taskNode = runnableContext.getTaskNode();

    CompletableFuture<TaskResult> responseCompletableFuture =
        taskNode.execute(getJobContext().getExecutor(), getEsContext());
    return responseCompletableFuture;
  }

  @Override
  public CompletableFuture executeAsync(StageNode stageNode) {
    // Any stage type other than JoinStage throws ClassCastException here.
    return executeStageAsync((JoinStage) stageNode);
  }

  @Override
  public void planStage(StageNode stageNode) {
    planStage((JoinStage) stageNode);
  }
}
