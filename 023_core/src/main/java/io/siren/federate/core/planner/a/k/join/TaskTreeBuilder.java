package io.siren.federate.core.planner.a.k.join;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskAction;
import io.siren.federate.core.action.task.join.JoinTaskRequestBuilder;
import io.siren.federate.core.action.task.search.SearchTaskAction;
import io.siren.federate.core.action.task.search.SearchTaskRequestBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.calcite.expression.ExpressionTreeUtils;
import io.siren.federate.core.planner.aqp.physical.DataSignatures;
import io.siren.federate.core.planner.aqp.physical.PhysicalDataSignature;
import io.siren.federate.core.planner.aqp.physical.PhysicalHashJoin;
import io.siren.federate.core.planner.aqp.physical.PhysicalJoin;
import io.siren.federate.core.planner.aqp.physical.PhysicalRelVisitor;
import io.siren.federate.core.planner.aqp.physical.PhysicalScan;
import io.siren.federate.core.planner.aqp.physical.PhysicalSemiJoin;
import io.siren.federate.core.planner.aqp.rex.Partitioning;
import io.siren.federate.core.planner.aqp.stage.DataIdCollector;
import io.siren.federate.core.planner.aqp.task.TaskNode;
import io.siren.federate.core.planner.physical.AbstractField;
import io.siren.federate.core.task.join.HashJoinTask;
import io.siren.federate.core.task.join.JoinTask;
import io.siren.federate.core.task.join.SemiJoinTask;
import io.siren.federate.core.task.search.SearchTask;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * Builds a tree of 'Elasticsearch' executable tasks out of a 'Calcite' physical plan.
 */
class TaskTreeBuilder implements PhysicalRelVisitor {

  private final PlannerContext esContext;

  private final RequestContext requestContext;

  private final JobContext jobContext;

  private final Set<PhysicalDataSignature> physicalDataSignatures;

  /**
   * Used to keep track of tasks already built. And build relations between them.
   */
  private final Deque<TaskNode> taskStack;

  /**
   * Constructor.
   *
   * @param esContext Elasticsearch environment.
   * @param physicalDataSignatures data Ids for working sets provided by a previous stage.
   */
  public TaskTreeBuilder(PlannerContext esContext, RequestContext requestContext,
                         JobContext jobContext, Set<PhysicalDataSignature> physicalDataSignatures) {
    this.jobContext = jobContext;
    this.esContext = esContext;
    this.requestContext = requestContext;
    this.physicalDataSignatures = physicalDataSignatures;
    this.taskStack = new ArrayDeque<>();
  }

  /**
   * Gets the final tree of tasks.
   */
  public TaskNode getRootTask() {
    // IN theory, the structure is a tree of tasks......
    // ...But for now tasks have to be sequential
    assert (taskStack.size() == 1);
    return taskStack.peek();
  }
  
  private void addJoinTask(PhysicalJoin relNode, Class<? extends JoinTask> taskClass) {
    JoinTaskRequestBuilder builder =
        new JoinTaskRequestBuilder(esContext.getClient(),
            JoinTaskAction.INSTANCE);

    builder.setTaskClass(taskClass);

    // Set target nodes
    String[] nodeIds = relNode.getInputs().stream()
        .map(n -> (PhysicalScan) n)
        .flatMap(search -> Arrays.stream(search.getDistribution().getPartitioning().getNodeIds()))
        .collect(Collectors.toSet()).toArray(String[]::new);
    builder.setNodeIds(nodeIds);
    builder.setRequestId(requestContext.getRequestId());

    // A join input or output without a data signature fails planning with PlannerException.
    PhysicalDataSignature leftPhysicalDataSignature =
        relNode.getLeftScan().getDataSignature().orElseThrow(
          () -> new PlannerException("This relation expects a left data signature"));
    DataId leftDataInput = DataSignatures.toDataId(leftPhysicalDataSignature);
    builder.setLeftDataInput(leftDataInput);

    PhysicalDataSignature rightPhysicalDataSignature =
        relNode.getRightScan().getDataSignature().orElseThrow(
          () -> new PlannerException("This relation expects a right data signature"));

    DataId rightDataInput = DataSignatures.toDataId(rightPhysicalDataSignature);
    builder.setRightDataInput(rightDataInput);

    PhysicalDataSignature physicalDataSignature = relNode.getDataSignature().orElseThrow(
      () -> new PlannerException("This relation expects a physical data signature"));
    DataId dataOutputId = DataSignatures.toDataId(physicalDataSignature);
    builder.setDataOutput(dataOutputId);

    // Build the condition of the join
    List<RexNode> operands = ((RexCall) relNode.getCondition()).getOperands();
    // Column offset of the left part of the join condition
    int leftKeyColumnOffset =
        ((RexInputRef) operands.get(0)).getIndex();
    // Column offset of the right part of the join condition (relatively to the right input)
    int rightKeyColumnOffset =
        ((RexInputRef) (operands.get(1))).getIndex()
            - relNode.getLeftScan().getRowType().getFieldCount();
    // TODO Set the binary operator in a more generic way
    builder.setCondition(
        new JoinCondition(
        Operator.EQ,
        leftKeyColumnOffset, rightKeyColumnOffset));

    // Set the columns to keep in the final user output
    // Get the projection of the final output out of the join node
    Set<String> joinRowFieldNames = new HashSet<>(relNode.getRowType().getFieldNames());
    // Get the two input fields names
    List<RelDataTypeField> leftFields = relNode.getLeftScan().getRowType().getFieldList();

    // Extract the position in the left fields ("dataset") to keep
    int[] projMapping = IntStream.concat(
        leftFields.stream()
            .filter(field -> joinRowFieldNames.contains(field.getName()))
            .mapToInt(RelDataTypeField::getIndex),
        // and the same thing in the right input, skipping fields that aren't kept
        relNode.getRightScan().getRowType().getFieldList().stream()
            .filter(field -> joinRowFieldNames.contains(field.getName()))
            // that have their index in the result shifted by the size of the left fields "dataset"
            .mapToInt(RelDataTypeField::getIndex).map(index -> index + leftFields.size())
    ).toArray();
    builder.setProjection(projMapping);

    // Set the join algo specific properties
    // The right exchange is the accessor to the table-distributed subtree filled with the
    // original right child.
    // The join cannot be executed on the left child because its data is not located on the
    // appropriate nodes: the join will be done on the nodes hosting the right subtree.
    // The left exchange is destroyed: the data from this node can be removed from the session.
    // TODO Make it more generic ??
    assert (relNode.getExchangeDistribution().getPartitioning() instanceof Partitioning.TablePartitioning);
    Partitioning.TablePartitioning partitioning =
        (Partitioning.TablePartitioning) relNode.getExchangeDistribution().getPartitioning();

    TaskSettings search = new TaskSettings()
        .setJoinTables(partitioning.getTables())
        .setAlgoType(relNode.getDataSignature().map(p -> p.getAlgoType()).orElse(null));
    builder.setTaskSettings(search);

    // Set the page size
    builder.setPageSize(requestContext.getPageSize());

    // TODO It doesn't belong to this class !!
    // TODO The path between nodes shouldn't be precomputed !!
    for (String index : relNode.getLeftScan().getTable().getIndices()) {
      // Acquires every index of the left scan's table in the job index registry. Search task
      // cleanup releases indices.
      this.jobContext.getIndexRegistry().acquire(index);
    }

    // Instantiate the task node
    TaskNode taskNode = new TaskNode(relNode, () -> {
      // Do unregister the working sets used during this stage.
      try {
        this.jobContext.getWorkingSets().unregister(requestContext.getRequestId(), leftDataInput);
      } finally {
        this.jobContext.getWorkingSets().unregister(requestContext.getRequestId(), rightDataInput);
      }
    });

    taskNode.setRequestId(requestContext.getRequestId());
    taskNode.setRequestBuilder(builder);

    // Register this task in the child tasks of the parent node
    // In theory, it should be a list of children.
    // But, as for now all input data must be available, two children at maximum are allowed:
    // the nesting of join stages is not yet supported.
    TaskNode right = this.taskStack.pop();
    TaskNode left = this.taskStack.pop();
    // The two children tasks represent the inputs of the new parent join.
    taskNode.addChild(left);
    taskNode.addChild(right);
    // Adding the new parent build so far to the stack
    this.taskStack.addFirst(taskNode);
  }

  @Override
  public void visitJoin(PhysicalHashJoin relNode) {
    addJoinTask(relNode, HashJoinTask.class);
  }

  @Override
  public void visitJoin(PhysicalSemiJoin relNode) {
    addJoinTask(relNode, SemiJoinTask.class);
  }
  
  @Override
  public void visitSearch(PhysicalScan relNode) {
    SearchTaskRequestBuilder builder =
        new SearchTaskRequestBuilder(
            esContext.getClient(),
          SearchTaskAction.INSTANCE);

    builder.setTaskClass(SearchTask.class);

    builder.setIndicesOptions(relNode.getSearchRequest().getIndicesOptions());

    builder.setIndices(relNode.getTable().getIndices());

    builder.setQuery(
        ExpressionTreeUtils.toQuery(relNode.getExpression())
    );

    builder.setSize(
        relNode.getSearchRequest().getSize()
    );

    // Set the projection
    AbstractField[] abstractFields = relNode.getFields();
    // Exactly one key offset is expected. The settings of that field object are changed in place
    // before the fields are handed to the builder.
    assert(relNode.getKeyOffsets().length == 1);
    abstractFields[relNode.getKeyOffsets()[0]].getSettings().setJoinKey(true);
    abstractFields[relNode.getKeyOffsets()[0]].getSettings().setIdFieldEncoding(relNode.getIdFieldEncoding());
    builder.setFields(abstractFields);

    // Set the join algo specific properties
    JoinQueryBuilder.AlgoType algo = relNode.getDataSignature()
        .map(p -> p.getAlgoType())
        .orElse(null);
    TaskSettings search =
        new TaskSettings()
            .setNodeIds(relNode.getDistribution().getPartitioning().getNodeIds())
            .setAlgoType(algo);
    // Routing tables are set only for ROUTING_JOIN, and only table partitioning is accepted.
    if (JoinQueryBuilder.AlgoType.ROUTING_JOIN == algo) {
      assert (relNode.getDistribution().getPartitioning() instanceof Partitioning.TablePartitioning);
      search.setRoutingTables(
          ((Partitioning.TablePartitioning) relNode.getDistribution().getPartitioning()).getTables());
    }
    builder.setTaskSettings(search);

    builder.setRequestId(requestContext.getRequestId());

    PhysicalDataSignature physicalDataId =
        relNode.getDataSignature().orElseThrow(() ->
            new PlannerException("This relation expects a physical data id"));
    DataId dataId = DataSignatures.toDataId(physicalDataId);
    builder.setDataOutput(dataId);

    // Consumes working sets provided by the previous planning stage
    builder.setWorkingSetIds(relNode.getTable().getWorkingSetIds());

    // Explicitly set the page size
    builder.setPageSize(requestContext.getPageSize());

    // Input data ids are set only when a previous stage provided signatures.
    if (!this.physicalDataSignatures.isEmpty()) {
      Set<DataId> dataIds =
          DataSignatures.toDataIds(
              this.physicalDataSignatures);
      builder.setInputDataIds(dataIds.toArray(new DataId[0]));
    }

    // The data ids referenced by the search expression are collected now. The task's cleanup
    // unregisters those working sets.
    DataIdCollector dataIdCollector = new DataIdCollector();
    relNode.getExpression().accept(dataIdCollector);
    Set<DataId> referencedDataIds = dataIdCollector.getDataIds();
    // Instantiate the task node
    TaskNode taskNode = new TaskNode(relNode, () -> {
      try {
        referencedDataIds.forEach(refDataId ->
        this.jobContext.getWorkingSets().unregister(requestContext.getRequestId(), refDataId));
      } finally {
        // TODO The path between nodes shouldn't be precomputed !!
        for (String index : relNode.getTable().getIndices()) {
          this.jobContext.getIndexRegistry().release(index);
        }
      }
    });

    taskNode.setRequestId(requestContext.getRequestId());
    taskNode.setRequestBuilder(builder);

    this.taskStack.addFirst(taskNode);
  }
}
