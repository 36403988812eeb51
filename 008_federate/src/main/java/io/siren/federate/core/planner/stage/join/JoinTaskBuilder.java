/*
 * Turns the physical join tree into a tree of TaskNodes, using a stack while the tree is visited.
 * Each scan pushes a search task. Each join pops the right task and then the left, makes them
 * children of a new join task and pushes that, so one root remains at the end. Each task node is
 * obtained through the resource manager as a data resource keyed by its data id. That resource has
 * a logical-data resource as parent and a release callback that deletes the data.
 */
package io.siren.federate.core.planner.stage.join;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskRequestBuilder;
import io.siren.federate.core.action.task.search.SearchTaskRequestBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.sql.logical.PlanSignature;
import io.siren.federate.core.planner.join.data.AbstractFederateJoin;
import io.siren.federate.core.planner.join.data.FederateJoin;
import io.siren.federate.core.planner.join.data.FederateJoinAlt;
import io.siren.federate.core.planner.join.data.JoinScanVisitor;
import io.siren.federate.core.planner.join.data.JoinTableScan;
import io.siren.federate.core.planner.join.data.PhysicalDataId;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.lock.DataResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.report.TaskNode;
import io.siren.federate.core.planner.rel.TargetNodes;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.task.search.SearchTask;
import io.siren.federate.core.task.join.AbstractJoinTask;
import io.siren.federate.core.task.join.BufferedHashJoinTask;
import io.siren.federate.core.task.join.HashJoinTask;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.core.TimeValue;

/*
  JoinNode visitor
 */
class JoinTaskBuilder implements JoinScanVisitor {

    private final PlannerContext esContext;
    private final RequestContext requestContext;
    /**
     * Read in visit(JoinTableScan) to get the exchange signature for index, broadcast and routing
     * joins.
     */
    private final StageNode stageNode;
    private final ResourceManager resourceManager;
    /**
     * The job's resource, looked up once; its id becomes the owner id of each DataResource created
     * here.
     */
    private final Resource resource;
    /**
     * Used as a stack through addFirst, pop and peek; it holds task nodes waiting for their parent
     * join.
     */
    private final Deque<TaskNode> taskStack;

    public JoinTaskBuilder(PlannerContext esContext, RequestContext requestContext, JobContext jobContext, StageNode stageNode) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.stageNode = stageNode;
        this.resourceManager = jobContext.getResourceBlackboard();
        this.resource = resourceManager.get(ResourceId.jobIdResourceId, requestContext.getJobId());
        this.taskStack = new ArrayDeque<>();
    }

    /**
     * Valid only after the whole tree has been visited, when exactly one task, the root, should
     * remain.
     */
    public TaskNode getRootTask() {
        assert (taskStack.size() == 1);
        return taskStack.peek();
    }

    /**
     * The right task is popped first because it was pushed last, which holds when the left input
     * is visited before the right. Example: scans L then R leave the stack as [R, L]; the join
     * pops R, then L, adds L and then R as children, and pushes itself.
     */
    private void addJoinTask(AbstractFederateJoin relNode, Class<? extends AbstractJoinTask> taskClass) {
        PhysicalDataSignature physicalDataSignature = relNode.physicalSignature().orElseThrow(() -> new PlannerException("This relation expects a physical data signature"));
        DataId dataOutputId = PhysicalDataId.fromSignature(physicalDataSignature);
        // The join's data resource is placed under the logical-data resource of its logical
        // signature.
        Resource join = resourceManager.get(ResourceId.logicalDataResourceId, physicalDataSignature.getLogicalSignature());
        // The supplier is called only inside the resource factory, so buildJoinTask runs only if
        // that factory is invoked.
        TaskNode taskNode = createResource(dataOutputId, join, () -> buildJoinTask(relNode, taskClass, dataOutputId));
        TaskNode right = taskStack.pop();
        TaskNode left = taskStack.pop();
        taskNode.addChild(left);
        taskNode.addChild(right);
        taskStack.addFirst(taskNode);
    }

    /**
     * Fills a join request: nodes, input and output data ids, key columns, output projection and
     * shard routing. Both inputs must be JoinTableScans. The node ids are the deduplicated union
     * of their partitions, so left on n1,n2 and right on n2,n3 give n1,n2,n3 in no fixed order.
     */
    private TaskNode buildJoinTask(AbstractFederateJoin relNode, Class<? extends AbstractJoinTask> taskClass, DataId dataId) {
        JoinTaskRequestBuilder builder = new JoinTaskRequestBuilder(esContext.getClient());
        builder.setTaskClass(taskClass);
        String[] nodeIds = relNode.getInputs().stream().map((RelNode n) -> (JoinTableScan) n).flatMap(
                (JoinTableScan search) -> Arrays.stream(search
                        .getDistribution()
                        .getPartitioning()
                        .getNodeIds())).collect(Collectors.toSet()).toArray(String[]::new);
        builder.setNodeIds(nodeIds);
        builder.setJobId(requestContext.getJobId());
        PhysicalDataSignature leftPhysicalDataSignature = relNode.getLeftNode().physicalSignature().orElseThrow(() -> new PlannerException("This relation expects a left data signature"));
        DataId leftDataInput = PhysicalDataId.fromSignature(leftPhysicalDataSignature);
        builder.setLeftDataId(leftDataInput);
        PhysicalDataSignature rightPhysicalDataSignature = relNode.getRightNode().physicalSignature().orElseThrow(() -> new PlannerException("This relation expects a right data signature"));
        DataId rightDataInput = PhysicalDataId.fromSignature(rightPhysicalDataSignature);
        builder.setRightDataId(rightDataInput);
        builder.setDataId(dataId);
        List<RexNode> operands = ((RexCall) relNode.getCondition()).getOperands();
        int leftKeyColumnOffset = ((RexInputRef) operands.get(0)).getIndex();
        // Same offset rule as the planner: the right reference indexes the combined row, so with 3
        // left fields $4 becomes right column 1.
        int rightKeyColumnOffset = ((RexInputRef) operands.get(1)).getIndex() - relNode.getLeftNode().getRowType().getFieldCount();
        builder.setJoinCondition(new JoinCondition(Operator.EQ, leftKeyColumnOffset, rightKeyColumnOffset));
        // Keeps, in input order, each left and right column whose name appears in the join's
        // output row; right indices are shifted by the left width. Example: left [a, b], right [c,
        // d] and output names {a, d} give [0, 3]. Matching is by name, so a name present on both
        // sides selects both columns.
        Set<String> joinRowFieldNames = new HashSet<>(relNode.getRowType().getFieldNames());
        List<RelDataTypeField> leftFields = relNode.getLeftNode().getRowType().getFieldList();
        int[] projMapping = IntStream.concat(
                leftFields.stream().filter(field -> joinRowFieldNames.contains(field.getName())).mapToInt(RelDataTypeField::getIndex),
                relNode.getRightNode().getRowType().getFieldList().stream().filter(field -> joinRowFieldNames.contains(field.getName())).mapToInt(RelDataTypeField::getIndex).map(offset -> offset + leftFields.size())
        ).toArray();
        builder.setProjectionMapping(
                projMapping
        );
        assert (relNode.getDistribution().getPartitioning() instanceof TargetNodes.TableTargets);
        TargetNodes.TableTargets partitioning = (TargetNodes.TableTargets) relNode.getDistribution().getPartitioning();
        // Join tasks route to the join distribution's shard targets, which must be table targets.
        // They carry the algorithm from the physical signature and fail with PlannerException if
        // it is absent.
        builder.setSettings(
                new TaskRouting().
                        setSearchShardTargets(partitioning.getShardRouting()).
                        setAlgoType(relNode.physicalSignature().map(PhysicalDataSignature::getAlgoType).orElseThrow(() -> new PlannerException("missing algo type")))
        );
        builder.setTaskTimeout(requestContext.getTaskTimeout());
        // Sets the general action timeout from cluster settings, alongside the per-request task
        // timeout set above.
        builder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        TaskNode taskNode = new TaskNode(relNode);
        taskNode.setJobId(requestContext.getJobId());
        taskNode.setRequest(builder);
        return taskNode;
    }

    @Override
    public void visit(FederateJoin relNode) {
        // Non-semi hash joins, built as FederateJoin by the planner, run as BufferedHashJoinTask.
        addJoinTask(relNode, BufferedHashJoinTask.class);
    }

    @Override
    public void visit(FederateJoinAlt relNode) {
        // Semi hash joins, built as FederateJoinAlt by the planner, run as HashJoinTask.
        addJoinTask(relNode, HashJoinTask.class);
    }

    @Override
    public void visit(JoinTableScan relNode) {
        PhysicalDataSignature physicalDataSignature = relNode.physicalSignature().orElseThrow(() -> new PlannerException("This relation expects a physical data id"));
        DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature);
        // The switch covers the four algorithm types with no default. Index, broadcast and routing
        // scans go under the stage exchange's signature, while hash scans use their own logical
        // signature.
        final PlanSignature logicalDataSignature = switch (getAlgoType(relNode)) {
            case INDEX_JOIN, BROADCAST_JOIN, ROUTING_JOIN -> stageNode.getPlanNodeHolder().getPlanNode().getSignature();
            case HASH_JOIN -> physicalDataSignature.getLogicalSignature();
        };
        Resource logicalDataResource = resourceManager.get(ResourceId.logicalDataResourceId, logicalDataSignature);
        TaskNode taskNode = createResource(dataId, logicalDataResource, () -> buildSearchTask(relNode, dataId));
        taskStack.addFirst(taskNode);
    }

    /**
     * Builds the search request that produces a scan's rows: indices, normalized query, runtime
     * mappings and fields, with the key field flagged. Routing joins also get the table shard
     * targets; other algorithms target only node ids.
     */
    private TaskNode buildSearchTask(JoinTableScan relNode, DataId dataId) {
        SearchTaskRequestBuilder builder = new SearchTaskRequestBuilder(esContext.getClient());
        builder.setTaskClass(SearchTask.class);
        builder.setIndicesOptions(relNode.getSearchRequest().getIndicesOptions());
        builder.setIndices(relNode.getElasticsearchTable().getConcreteIndexes());
        builder.setQuery(ExpressionNormalizer.normalize(relNode.getRequestQuery()));
        builder.setRuntimeMappings(relNode.getSearchRequest().getRuntimeMappings());
        ProjectField[] abstractFields = relNode.physicalFields();
        assert (relNode.getKeyOffsets().length == 1);
        // Exactly one key offset is expected. The field at that offset is flagged as the key and
        // given the scan's id encoding, so key offset 1 marks the second field.
        abstractFields[relNode.getKeyOffsets()[0]].getSettings().setKey(true);
        abstractFields[relNode.getKeyOffsets()[0]].getSettings().setEncoding(relNode.getIdFieldEncoding());
        builder.setFields(abstractFields);
        JoinQueryBuilder.AlgoType algoType = getAlgoType(relNode);
        TaskRouting taskSettings = new TaskRouting()
                .setNodeIds(relNode.getDistribution().getPartitioning().getNodeIds())
                .setAlgoType(algoType);
        if (JoinQueryBuilder.AlgoType.ROUTING_JOIN == algoType) {
            assert (relNode.getDistribution().getPartitioning() instanceof TargetNodes.TableTargets);
            taskSettings.setShardTargets(((TargetNodes.TableTargets) relNode.getDistribution().getPartitioning()).getShardRouting());
        }
        builder.setSettings(
                taskSettings
        );
        builder.setJobId(requestContext.getJobId());
        builder.setDataId(dataId);
        builder.setTableName(relNode.getElasticsearchTable().getTableName());
        builder.setTaskTimeout(requestContext.getTaskTimeout());
        TaskNode taskNode = new TaskNode(relNode);
        taskNode.setJobId(requestContext.getJobId());
        taskNode.setRequest(builder);
        return taskNode;
    }

    /**
     * Fails with PlannerException when the scan has no physical signature.
     */
    private JoinQueryBuilder.AlgoType getAlgoType(JoinTableScan relNode) {
        return relNode.physicalSignature().map(PhysicalDataSignature::getAlgoType).orElseThrow(() -> new PlannerException("missing algo type"));
    }

    /**
     * Asks the resource manager for the data resource with this data id under the given parent.
     * The factory builds a DataResource owned by the job resource around a newly supplied task.
     * The release callback deletes that data through the client, using the cluster action timeout.
     * The task node returned is the one held by the resource the manager gives back.
     */
    private TaskNode createResource(DataId dataId, Resource parent, Supplier<TaskNode> taskNodeSupplier) {
        TimeValue timeout = FederateActionSettings.getTimeout(esContext.getClusterService());
        DataResource dataResource = resourceManager.acquireWithParentAndRelease(
                ResourceId.dataResourceId,
                dataId,
                (id) -> new DataResource(id, resource.getId(), dataId, taskNodeSupplier.get()),
                parent,
                (phyDataRes -> phyDataRes.delete(esContext.getClient(), timeout))
        );
        return dataResource.getTaskNode();
    }
}
