/*
 * Builds a tree of task nodes from a physical relation by visiting it bottom-up with a stack. Each
 * scan visit pushes a search task. Each join visit pops the two tasks its inputs pushed and pushes
 * a join task that has them as children, which assumes the right input's task was pushed last. A
 * join task takes one search-lock reference for each index of its left table, and a scan task's
 * release callback gives back one reference per index of its own table. Release callbacks also
 * free data ids held by the job's garbage collector.
 */
package io.siren.federate.core.planner.join.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.action.task.join.JoinActionType;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskBuilder;
import io.siren.federate.core.action.task.search.SearchTaskBuilder;
import io.siren.federate.core.action.task.search.SearchTaskType;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.distribution.Partitioning;
import io.siren.federate.core.planner.rewrite.ExpressionConverter;
import io.siren.federate.core.planner.job.physical.BroadcastFederateJoin;
import io.siren.federate.core.planner.job.physical.DataIdConverter;
import io.siren.federate.core.planner.job.physical.DataSignature;
import io.siren.federate.core.planner.job.physical.FederateJoin;
import io.siren.federate.core.planner.job.physical.FederateJoinBase;
import io.siren.federate.core.planner.job.physical.FederateScan;
import io.siren.federate.core.planner.job.physical.FederateVisitor;
import io.siren.federate.core.planner.stage.JobIdCollector;
import io.siren.federate.core.planner.job.task.TaskNode;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.join.BroadcastJoinTask;
import io.siren.federate.core.task.join.HashJoinTask;
import io.siren.federate.core.task.join.JoinTask;
import io.siren.federate.core.task.search.SearchProjectTask;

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
 * A visitor that builds the task tree for a given federate query. When visiting, the
 * visitor creates a local task node for each {@link io.siren.federate.core.planner.job.physical.FederateRel}.
 * Child tasks are set from the current known child in the stack.
 * After visiting, the stack should contain a single root {@link TaskNode}
 */
class TaskTreeBuilder implements FederateVisitor {

  private final EsContext esContext;
  private final JobContext jobContext;
  private final RequestContext requestContext;
  /**
   * Tasks that are built but not yet attached to a parent; the head is the most recently built
   * task.
   */
  final private Deque<TaskNode> taskStack;
  /**
   * Data signatures given to every scan task as input data ids; when the set is empty, no input
   * ids are set.
   */
  private final Set<DataSignature> physicalDataSignatures;

  public TaskTreeBuilder(EsContext esContext, RequestContext requestContext,
      JobContext jobContext,
      Set<DataSignature> physicalDataSignatures) {
    this.jobContext = jobContext;
    this.esContext = esContext;
    this.requestContext = requestContext;
    this.physicalDataSignatures = physicalDataSignatures;
    this.taskStack = new ArrayDeque<>();
  }

  /**
   * Valid only after the whole relation has been visited: a lone scan leaves its search task, and
   * a join leaves its join task.
   */
  public TaskNode getRootTask() {
    assert taskStack.size() == 1;
    return taskStack.peek();
  }

  /**
   * Builds a join task from the join node's inputs, data signatures, condition and distribution,
   * then replaces the two child tasks on the stack with this task.
   */
  private void addJoinTask(FederateJoinBase relNode, Class<? extends JoinTask> taskClass) {
    final JoinTaskBuilder builder =
        new JoinTaskBuilder(esContext.a_6(), JoinActionType.INSTANCE);
    builder.setTaskClass(taskClass);

    // Extract the set of search node from the scan tasks
    final String[] nodeIds = relNode.getInputs().stream().map(n -> (FederateScan) n)
        .flatMap(search -> Arrays.stream(
            search.getScanDistribution().getPartitioning().getNodeIds()))
        .collect(Collectors.toSet()).toArray(String[]::new);
    // Node ids are gathered from both input scans' partitionings and deduplicated through a set,
    // so their order in the array is unspecified. Every input is cast to FederateScan, so an input
    // that is not a scan fails here.
    builder.setNodeIds(nodeIds);
    builder.setJobId(requestContext.getJobId());
    // The left input, the right input and the join itself must each have a data signature, or a
    // PlannerException is thrown. These signatures become the two input data ids and the output
    // data id.
    final DataSignature leftPhysicalDataSignature =
        relNode.getLeftRel().getDataSignature().orElseThrow(() ->
            new PlannerException("This relation expects a left data signature"));
    final DataId leftDataInput = DataIdConverter.toDataId(leftPhysicalDataSignature);
    builder.setLeftDataId(leftDataInput);
    final DataSignature rightPhysicalDataSignature = relNode.getRightRel().getDataSignature()
        .orElseThrow(() ->
            new PlannerException("This relation expects a right data signature"));
    final DataId rightDataInput = DataIdConverter.toDataId(rightPhysicalDataSignature);
    builder.setRightDataId(rightDataInput);
    final DataSignature physicalDataSignature = relNode.getDataSignature().orElseThrow(() ->
        new PlannerException("This relation expects a physical data signature"));
    final DataId dataOutputId = DataIdConverter.toDataId(physicalDataSignature);
    builder.setOutputDataId(dataOutputId);
    final List<RexNode> operands = ((RexCall) relNode.getCondition()).getOperands();
    final int leftKeyColumnOffset = ((RexInputRef) operands.get(0)).getIndex();
    // Example: with a left row of 2 fields and a second operand index of 3, the right key column
    // is 3 - 2 = 1 within the right row.
    final int rightKeyColumnOffset =
        ((RexInputRef) operands.get(1)).getIndex()
            - relNode.getLeftRel().getRowType().getFieldCount();
    // the rows of the join is composed with left rows + right rows so we need to shift the right
    // fields to get them from the join value
    builder.setJoinCondition(new JoinCondition(Operator.EQ, leftKeyColumnOffset,
        rightKeyColumnOffset));
    final Set<String> joinRowFieldNames = new HashSet<>(relNode.getRowType().getFieldNames());
    final List<RelDataTypeField> leftFields = relNode.getLeftRel().getRowType().getFieldList();
    // Keeps only the left and right fields whose names appear in the join's row type, left fields
    // first, with right indices shifted by the left field count. Example: left fields a,b, right
    // fields c,d and a join row of a,d give the mapping [0, 3].
    final int[] projMapping = IntStream.concat(leftFields.stream()
            .filter(field -> joinRowFieldNames.contains(field.getName()))
            .mapToInt(RelDataTypeField::getIndex),
        //right fields needs to be shifted from left fields size
        relNode.getRightRel().getRowType().getFieldList().stream()
            .filter(field -> joinRowFieldNames.contains(field.getName()))
            .mapToInt(RelDataTypeField::getIndex)
            .map(offset -> offset + leftFields.size()))
        .toArray();
    builder.setProjectionMapping(projMapping);
    assert relNode.getJoinDistribution().getPartitioning() instanceof Partitioning.TablePartitioning;
    final Partitioning.TablePartitioning partitioning =
        (Partitioning.TablePartitioning) relNode.getJoinDistribution().getPartitioning();
    // The partition count comes from the join distribution, which must use table partitioning. The
    // algorithm comes from the join's data signature, or is null when there is none.
    builder.setTaskSettings(new TaskSettings()
        .setJoinPartitions(partitioning.getPartitions())
        .setAlgoType(relNode.getDataSignature().map(p -> p.getAlgoType()).orElse(null)));
    builder.setRequestOptions(requestContext.getRequestOptions());
    // we create a ref counter for each locks
    for (String index : relNode.getLeftRel().getTable().getIndices()) {
      // One reference per index of the left table; the release callbacks of the scan tasks
      // decrement these counts.
      jobContext.getSearchLocksRefCount().incRef(index);
    }
    // On release, the join frees both of its input data ids. The finally block ensures the right
    // input is still released if releasing the left input throws.
    final TaskNode taskNode = new TaskNode(relNode, () -> {
      try {
        jobContext.getGarbageCollector()
            .release(requestContext.getJobId(), leftDataInput);
      } finally {
        jobContext.getGarbageCollector()
            .release(requestContext.getJobId(), rightDataInput);
      }
    });
    taskNode.setJobId(requestContext.getJobId());
    taskNode.setRequest(builder);
    // The right child was pushed after the left child, so it is popped first; the children are
    // then added in left-then-right order.
    final TaskNode right = taskStack.pop();
    final TaskNode left = taskStack.pop();
    taskNode.addChild(left);
    taskNode.addChild(right);
    // The join task takes the place of its two children and is popped later by an enclosing join,
    // or read as the root.
    taskStack.addFirst(taskNode);
  }

  @Override
  public void visit(FederateJoin relNode) {
    addJoinTask(relNode, HashJoinTask.class);
  }

  @Override
  public void visit(BroadcastFederateJoin relNode) {
    addJoinTask(relNode, BroadcastJoinTask.class);
  }

  @Override
  public void visit(FederateScan relNode) {
    // Builds a search task that runs the scan's rewritten expression as a query with the runtime
    // mappings, over the table's indices, then pushes the task.
    final SearchTaskBuilder builder =
        new SearchTaskBuilder(esContext.a_6(),
            SearchTaskType.INSTANCE);
    builder.setTaskClass(SearchProjectTask.class);
    builder.setIndicesOptions(relNode.getSearchRequest().indicesOptions());
    builder.setIndices(relNode.getTable().getIndices());
    builder.setQuery(ExpressionConverter.toQueryBuilder(relNode.getExpression()));
    builder.setRuntimeMappings(relNode.getSearchRequest().source().runtimeMappings());

    final PhysicalField[] abstractFields = relNode.getPhysicalFields();
    // mark the key field and set its id encoding
    assert relNode.getKeyOffsets().length == 1;
    // Exactly one key offset is expected. The field at that offset is marked as the join key and
    // given the scan's key encoding.
    abstractFields[relNode.getKeyOffsets()[0]].getSettings().setJoinKey(true);
    abstractFields[relNode.getKeyOffsets()[0]].getSettings()
        .setIdFieldEncoding(relNode.getIdFieldEncoding());
    builder.setFields(abstractFields);
    final JoinQueryBuilder.AlgoType algoType =
        relNode.getDataSignature().map(p -> p.getAlgoType()).orElse(null);
    final TaskSettings taskSettings =
        new TaskSettings()
            .setNodeIds(relNode.getScanDistribution().getPartitioning().getNodeIds())
            .setAlgoType(algoType);
    // set the required config for the routing join

    if (JoinQueryBuilder.AlgoType.ROUTING_JOIN == algoType) {
      assert relNode.getScanDistribution().getPartitioning()
          instanceof Partitioning.TablePartitioning;
      // Only routing joins get routing partitions, taken from the scan's table partitioning.
      taskSettings.setRoutingPartitions(((Partitioning.TablePartitioning) relNode
          .getScanDistribution().getPartitioning()).getPartitions());
    }
    builder.setTaskSettings(taskSettings);
    builder.setJobId(requestContext.getJobId());
    // The scan's data signature is required because it names the data the task produces.
    final DataId dataId = DataIdConverter.toDataId(relNode.getDataSignature().orElseThrow(() ->
        new PlannerException("This relation expects a physical data id")));
    builder.setDataId(dataId);
    builder.setTableName(relNode.getTable().getName());
    builder.setRequestOptions(requestContext.getRequestOptions());

    // The same set of input data ids is given to every scan task of this tree.
    if (physicalDataSignatures.isEmpty() == false) {
      final Set<DataId> dataIds = DataIdConverter.toDataIds(physicalDataSignatures);
      builder.setInputDataIds(dataIds.toArray(new DataId[0]));
    }
    // extract all job id from the expression tree for gc
    final JobIdCollector dataIdCollector = new JobIdCollector();
    // Collects the data ids referenced by the expression tree so the release callback can free
    // them once the task is done.
    relNode.getExpression().accept(dataIdCollector);
    final Set<DataId> referencedDataIds = dataIdCollector.getJobIds();
    // On release, the task frees each referenced data id. The finally block then decrements the
    // search lock for each index of the table, even if freeing data fails.
    final TaskNode taskNode = new TaskNode(relNode, () -> {
      try {
        referencedDataIds.forEach(refDataId -> {
          jobContext.getGarbageCollector()
              .release(requestContext.getJobId(), refDataId);
        });
      } finally {
        for (String index : relNode.getTable().getIndices()) {
          jobContext.getSearchLocksRefCount().decRef(index);
        }
      }
    });
    taskNode.setJobId(requestContext.getJobId());
    taskNode.setRequest(builder);
    // Scans are leaves, so their task is only pushed and waits for an enclosing join to pop it.
    taskStack.addFirst(taskNode);
  }
}
