/*
 * Turns a physical join plan into a tree of task nodes by visiting it with a stack. Each scan
 * pushes a search task. Each join pops its right and then its left task, makes them children of a
 * new join task and pushes that task. This works only if children are visited before their join.
 * Every task is looked up or created on the job blackboard as a PHYSICAL_DATA resource keyed by
 * its data id, with a logical data resource as its parent. A visitor serves one plan tree, after
 * which exactly one task stays on the stack.
 */
package io.siren.federate.core.planner.aqp.join.stage;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.task.ShardTaskBuilder;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequestBuilder;
import io.siren.federate.core.action.task.search.SearchTaskBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.fields.AbstractFederateJoin;
import io.siren.federate.core.planner.aqp.fields.FederateRel;
import io.siren.federate.core.planner.aqp.fields.HashJoinNode;
import io.siren.federate.core.planner.aqp.fields.NestedLoopJoinNode;
import io.siren.federate.core.planner.aqp.fields.PhysicalDataId;
import io.siren.federate.core.planner.aqp.fields.PhysicalDataSignature;
import io.siren.federate.core.planner.aqp.fields.PlanVisitor;
import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;
import io.siren.federate.core.planner.aqp.relbuild.Partitioning;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.scope.DataResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.ScopedResource;
import io.siren.federate.core.planner.aqp.scope.keys.IndexKey;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.join.HashJoinTask;
import io.siren.federate.core.task.join.JoinTask;
import io.siren.federate.core.task.join.NestedLoopJoinTask;
import io.siren.federate.core.task.search.SearchTask;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.core.TimeValue;

class PhysicalTaskVisitor implements PlanVisitor {
    private final JobContext jobContext;
    private final PlannerServices esContext;
    private final RequestContext requestContext;
    private final StageNode stageNode;

    /**
     * The request's index key from the blackboard; its id is stored in every DataResource this
     * visitor creates.
     */
    private final IndexKey resources;
    /**
     * addFirst and pop both work on the head, so the deque acts as a LIFO stack of finished
     * subtrees.
     */
    private final Deque<TaskNode> taskStack;

    public PhysicalTaskVisitor(PlannerServices esContext, RequestContext requestContext, JobContext jobContext, StageNode stageNode) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.stageNode = stageNode;
        this.jobContext = jobContext;
        this.resources = jobContext.getBlackboard().get(ResourceType.INDEX_KEY, requestContext.getRequestKey());
        this.taskStack = new ArrayDeque<>();
    }

    /**
     * Valid only after a whole tree has been visited: the root's task is then the single entry
     * left.
     */
    public TaskNode getResultTask() {
        assert taskStack.size() == 1;
        return taskStack.peek();
    }

    /**
     * The right task is popped first because it was pushed last. Example: the left scan pushes L,
     * the right scan pushes R, so the stack is [R, L]; pop gives R, then L, and the children are
     * added as left then right.
     */
    private void addJoinTask(AbstractFederateJoin relNode,  Class<? extends JoinTask> taskClass) {
        var physicalDataSignature = relNode.getDataSignature()
            .orElseThrow(() -> new PlannerException("This relation expects a physical data signature"));
        var dataOutputId = PhysicalDataId.fromSignature(physicalDataSignature);
        var blackboard = jobContext.getBlackboard();
        // The join's logical data resource becomes the parent of its physical data resource.
        var join = blackboard.get(ResourceType.LOGICAL_DATA, physicalDataSignature.getLogicalSignature());

        // The supplier builds a new join task only when the blackboard creates the resource;
        // otherwise the stored task is reused.
        var taskNode = resolveResource(dataOutputId, join, () -> buildJoinTask(relNode, taskClass, dataOutputId));
        var right = taskStack.pop();
        var left = taskStack.pop();
        taskNode.addChild(left);
        taskNode.addChild(right);
        taskStack.addFirst(taskNode);
    }

    private TaskNode buildJoinTask(AbstractFederateJoin relNode, Class<? extends JoinTask> taskClass, DataId dataId) {

        // Target nodes are the union of the partition nodes of both inputs, made unique by the
        // set, which fixes no order.
        var nodeIds = relNode.getInputs().stream().map(n -> (FederateRel) n)
            .flatMap(search -> Arrays.stream(search.getDistribution().getPartitioning().getNodes()))
            .collect(Collectors.toSet()).toArray(String[]::new);

        var builder = new JoinRequestBuilder(esContext.getClient(), nodeIds);
        builder.setTaskClass(taskClass);
        builder.setJobId(jobContext.getJobId());
        builder.setParentTaskId(jobContext.getParentTaskId());

        //fetch the inputs of the join
        PhysicalDataSignature leftPhysicalDataSignature = relNode.getLeftNode().getDataSignature()
            .orElseThrow(() -> new PlannerException("This relation expects a left data signature"));
        DataId leftDataInput = PhysicalDataId.fromSignature(leftPhysicalDataSignature);
        builder.setLeftInput(leftDataInput);

        PhysicalDataSignature rightPhysicalDataSignature = relNode.getRightNode().getDataSignature()
            .orElseThrow(() -> new PlannerException("This relation expects a right data signature"));
        DataId rightDataInput = PhysicalDataId.fromSignature(rightPhysicalDataSignature);
        builder.setRightInput(rightDataInput);

        //fetch the output id
        builder.setOutput(dataId);

        //fetch the join criteria
        List<RexNode> operands = ((RexCall)relNode.getCondition()).getOperands();
        int leftKeyColumnOffset = ((RexInputRef)operands.get(0)).getIndex();
        int rightKeyColumnOffset = ((RexInputRef)operands.get(1)).getIndex() - relNode.getLeftNode().getRowType().getFieldCount();
        builder.setCondition(new JoinCondition(Operator.EQ, leftKeyColumnOffset, rightKeyColumnOffset));

        //build projections
        Set<String> joinRowFieldNames = new HashSet<>(relNode.getRowType().getFieldNames());
        List<RelDataTypeField> leftFields = relNode.getLeftNode().getRowType().getFieldList();
        int[] projMapping = IntStream.concat(
            leftFields.stream().filter(field -> joinRowFieldNames.contains(field.getName())).mapToInt(RelDataTypeField::getIndex),
            relNode.getRightNode().getRowType().getFieldList().stream().filter(field -> joinRowFieldNames.contains(field.getName())).mapToInt(RelDataTypeField::getIndex).map(offset -> offset + leftFields.size())
        ).toArray();
        builder.setProjection(projMapping);

        assert relNode.getDistribution().getPartitioning() instanceof Partitioning.TablePartitioning;
        Partitioning.TablePartitioning partitioning = (Partitioning.TablePartitioning) relNode.getDistribution().getPartitioning();
        // Partitions come from the join's table partitioning; a missing algorithm type in the data
        // signature throws PlannerException.
        builder.setTaskSettings(new ShardTaskBuilder().setPartitions(partitioning.getPartitions())
            .setAlgoType(relNode.getDataSignature().map(PhysicalDataSignature::getAlgoType).orElseThrow(() -> new PlannerException("missing algo type"))));
        builder.setRequestSettings(requestContext.getRequestSettings());
        builder.setTimeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));

        return new TaskNode(relNode, jobContext, builder);
    }

    @Override
    public void visitHashJoin(HashJoinNode relNode) {
        addJoinTask(relNode, HashJoinTask.class);
    }

    @Override
    public void visitNestedLoopJoin(NestedLoopJoinNode relNode) {
        addJoinTask(relNode, NestedLoopJoinTask.class);
    }

    @Override
    public void visitFederateRel(FederateRel relNode) {
        PhysicalDataSignature physicalDataSignature = relNode.getDataSignature()
            .orElseThrow(() -> new PlannerException("This relation expects a physical data id"));;
        DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature);

        JoinQueryBuilder.AlgoType algoType = algoTypeOf(relNode);
        // The switch has no default, so these four cases cover every AlgoType constant. For
        // broadcast-style joins the parent is the stage's top-operator signature; for hash joins
        // it is the scan's own logical signature.
        LogicalDataSignature logicalDataSignature = switch (algoType) {
            case ROUTING_JOIN, BROADCAST_JOIN, INDEX_JOIN -> stageNode.getLogicalContext().getTopOperator().getSignature();
            case HASH_JOIN -> physicalDataSignature.getLogicalSignature();
        };

        var blackboard = jobContext.getBlackboard();
        var logicalDataResource = blackboard.get(ResourceType.LOGICAL_DATA, logicalDataSignature);

        // As for joins, the search task is built only when the blackboard creates the resource.
        TaskNode taskNode = resolveResource(dataId, logicalDataResource, () -> buildSearchTask(relNode, dataId));
        taskStack.addFirst(taskNode);
    }

    /**
     * Builds a search task over the scan's indices with its query, runtime mappings, projected
     * columns, scan settings and request settings, writing its output under the given data id.
     */
    private TaskNode buildSearchTask(FederateRel relNode, DataId dataId) {
        SearchTaskBuilder builder = new SearchTaskBuilder(esContext.getClient());
        builder.setTaskClass(SearchTask.class);
        builder.setIndicesOptions(relNode.getSearchRequest().getIndicesOptions());
        builder.setIndices(relNode.getIndexTable().getIndices());
        builder.setQuery(ExpressionQueries.toQuery((ExpressionTreeNode) relNode.getSearchRequest().getExpressionTree()));
        builder.setRuntimeMappings(relNode.getSearchRequest().getRuntimeMappings());
        ProjectField[] abstractFields = relNode.physicalColumns();
        // Each key column is flagged as a key and takes the id encoding for its offset, or NONE
        // when the map has no entry for it, as on the left side of a hash join.
        for (var key: relNode.getKeyOffsets()) {
            abstractFields[key].getSettings().setKey(true);
            // Pick up id encoding for keys
            abstractFields[key].getSettings().setIdEncoding(
                relNode.getIdFieldEncodings().getOrDefault(key, FieldSettings.IdFieldEncoding.NONE));
        }
        builder.setFields(abstractFields);

        var algoType = algoTypeOf(relNode);
        // Nodes come from the scan's partitioning, and only routing joins also get the table's
        // partitions for routing.
        ShardTaskBuilder taskSettings = new ShardTaskBuilder().setNodes(relNode.getDistribution().getPartitioning().getNodes())
            .setAlgoType(algoType);
        if (JoinQueryBuilder.AlgoType.ROUTING_JOIN == algoType) {
            assert relNode.getDistribution().getPartitioning() instanceof Partitioning.TablePartitioning;
            taskSettings.setRoutingPartitions(((Partitioning.TablePartitioning) relNode.getDistribution().getPartitioning()).getPartitions());
        }
        builder.setTaskSettings(taskSettings);
        builder.setJobId(jobContext.getJobId());
        builder.setParentTaskId(jobContext.getParentTaskId());
        builder.setOutput(dataId);
        builder.setScanSettings(relNode.getIndexTable().getScanSettings());
        builder.setRequestSettings(requestContext.getRequestSettings());

        return new TaskNode(relNode, jobContext, builder);
    }

    /**
     * Reads the algorithm type from the physical data signature and throws PlannerException when
     * the signature is absent.
     */
    private static JoinQueryBuilder.AlgoType algoTypeOf(FederateRel relNode) {
        return relNode.getDataSignature().map(PhysicalDataSignature::getAlgoType)
            .orElseThrow(() -> new PlannerException("missing algo type"));
    }

    /** Resolve the resource for the data id of the relation.
     *
     * @param dataId the data id of the relation
     * @param parent the parent of this resource
     * @param taskNodeSupplier the supplier to compute the value of the child resource
     * @return the task node of the data resource associated to the dataId.
     */
    private TaskNode resolveResource(DataId dataId, ScopedResource parent, Supplier<TaskNode> taskNodeSupplier) {
        TimeValue timeout = InternalActionSettings.resolveTimeout(esContext.getClusterService());

        var blackboard = jobContext.getBlackboard();
        // The factory, and so the supplier, runs only when no resource exists for this data id;
        // the callback releases the data through the client, the job's parent task id and the
        // cluster timeout resolved above.
        var resource = blackboard.getOrCreate(ResourceType.PHYSICAL_DATA, dataId,
            id-> new DataResource(id, this.resources.getId(), taskNodeSupplier.get()),
            parent,
            phyDataRes -> phyDataRes.release(esContext.getClient(), jobContext.getParentTaskId(), timeout));
        return resource.getTaskNode();
    }
}
