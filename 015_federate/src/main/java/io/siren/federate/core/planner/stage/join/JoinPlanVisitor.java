/*
 * Turns a physical join plan into a tree of TaskNodes and registers the intermediate data each
 * task produces as a deletable resource. Scans become project search tasks, and hash or bucket
 * joins become join tasks. Each join pops the top task from the stack as its right child and the
 * next one as its left, then pushes itself, so the left input's task must be pushed before the
 * right's. Every task writes to a DataId derived from its node's physical signature, and each join
 * reads its two inputs through the DataIds of its scans' signatures. The finished root is read
 * with getRootTask.
 */
package io.siren.federate.core.planner.stage.join;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.action.join.JoinActionType;
import io.siren.federate.core.action.join.JoinCondition;
import io.siren.federate.core.action.join.JoinRequestBuilder;
import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.search.SearchTaskRequestBuilder;
import io.siren.federate.core.execution.join.BucketJoinTask;
import io.siren.federate.core.execution.join.HashJoinTask;
import io.siren.federate.core.join.JoinTaskBase;
import io.siren.federate.core.search.project.ProjectSearchTask;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.join.AbstractDistributedJoin;
import io.siren.federate.core.planner.join.DataIds;
import io.siren.federate.core.planner.join.DistributedTableScan;
import io.siren.federate.core.planner.join.PhysicalBucketJoin;
import io.siren.federate.core.planner.join.PhysicalDataSignature;
import io.siren.federate.core.planner.join.PhysicalHashJoin;
import io.siren.federate.core.planner.join.PhysicalVisitor;
import io.siren.federate.core.planner.job.logical.LogicalDataSignature;
import io.siren.federate.core.planner.querytree.ExpressionTreeUtil;
import io.siren.federate.core.planner.resource.DataDeleteResource;
import io.siren.federate.core.planner.job.resource.Resource;
import io.siren.federate.core.planner.resource.ResourceKey;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.response.TaskNode;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.target.RoutingTarget;
import io.siren.federate.core.planner.physical.PhysicalField;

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

class JoinPlanVisitor implements PhysicalVisitor {

    private final PlannerContext esContext;
    private final RequestContext requestContext;
    private final StageNode stageNode;
    private final ResourceManagementBlackboard jobPlanner;
    /**
     * Resource registered for the request's job id. Its id is recorded in every DataDeleteResource
     * this visitor adds.
     */
    private final Resource scanResource;
    private final Deque<TaskNode> taskStack;

    public JoinPlanVisitor(PlannerContext esContext, RequestContext requestContext, JobContext jobContext, StageNode stageNode) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.stageNode = stageNode;
        this.jobPlanner = jobContext.getBlackboard();
        this.scanResource = jobPlanner.getResource(requestContext.getJobId());
        this.taskStack = new ArrayDeque<>();
    }

    /**
     * Valid once the whole plan is visited, when the stack must hold exactly the root task.
     */
    public TaskNode getRootTask() {
        assert taskStack.size() == 1;
        return taskStack.peek();
    }

    @SuppressWarnings("unchecked")
    private void addJoinTask(AbstractDistributedJoin relNode, Class<? extends JoinTaskBase> taskClass) {
        JoinRequestBuilder builder = new JoinRequestBuilder(esContext.getClient(), JoinActionType.INSTANCE);

        builder.setTaskClass(taskClass);

        // Every input must be a DistributedTableScan, or the cast fails. Node ids of both scans
        // are merged through a set, so a node hosting both sides is listed once. For example, left
        // on n1,n2 and right on n2,n3 give n1,n2,n3, in no fixed order.
        String [] nodeIds = relNode.getInputs().stream()
                .map( n -> (DistributedTableScan) n )
                .flatMap( search -> Arrays.stream(search.getDistribution().getTarget().getNodeIds()))
                .collect(Collectors.toSet())
                .toArray(String[]::new );

        builder.setNodeIds(nodeIds);

        builder.setJobId(requestContext.getJobId());

        // The left input, the right input and the output are each addressed by a DataId derived
        // from a physical signature. A missing signature aborts planning with a PlannerException.
        PhysicalDataSignature leftPhysicalDataSignature = relNode.getLeftScan()
                .getPhysicalSignature()
                .orElseThrow( () -> new PlannerException("This relation expects a left data signature"));

        DataId leftDataInput = DataIds.toDataId(leftPhysicalDataSignature);
        builder.setLeftInput(leftDataInput);

        PhysicalDataSignature rightPhysicalDataSignature = relNode.getRightScan()
                .getPhysicalSignature()
                .orElseThrow( () -> new PlannerException("This relation expects a right data signature"));

        DataId rightDataInput = DataIds.toDataId(rightPhysicalDataSignature);
        builder.setRightInput(rightDataInput);

        PhysicalDataSignature physicalDataSignature = relNode.getPhysicalSignature()
                .orElseThrow( () -> new PlannerException("This relation expects a physical data signature"));

        DataId dataOutputId = DataIds.toDataId(physicalDataSignature);
        builder.setOutputData(dataOutputId);

        // The condition must be a call whose first two operands are input references: the first
        // into the left row, the second into the concatenated left-plus-right row.
        List<RexNode> operands = ((RexCall) relNode.getCondition()).getOperands();

        int leftKeyColumnOffset  = ( (RexInputRef) operands.get(0)).getIndex();
        // Converts the right key to a position within the right row. With three left fields, a
        // reference to index 4 becomes offset 1.
        int rightKeyColumnOffset = ( (RexInputRef) operands.get(1) ).getIndex() - relNode.getLeftScan().getRowType().getFieldCount();

        // The join condition is always built with EQ on these two offsets.
        builder.setCondition(new JoinCondition(Operator.EQ,
                leftKeyColumnOffset, rightKeyColumnOffset ));

        // Columns are kept by name: a field of either input is projected when its name appears in
        // the join's output row.
        Set<String> joinRowFieldNames = new HashSet<>(relNode.getRowType().getFieldNames());

        List<RelDataTypeField> leftFields = relNode.getLeftScan().getRowType().getFieldList();

        // Left indices are kept as they are, and right indices are shifted by the left field count
        // to give positions in the concatenated row. For example, left a,b,c, right d,e and output
        // a,e give 0,4. A name present on both sides is projected from both.
        int [] projMapping = IntStream.concat(
                leftFields.stream()
                        .filter( f -> joinRowFieldNames.contains(f.getName()))
                        .mapToInt(RelDataTypeField::getIndex),
                relNode.getRightScan().getRowType().getFieldList().stream()
                        .filter( f -> joinRowFieldNames.contains(f.getName()))
                        .mapToInt(RelDataTypeField::getIndex)
                        .map(i -> i + leftFields.size())
        ).toArray();

        builder.setProjection(projMapping);

        // The join's distribution must target a table, and its source list becomes the search
        // shard targets of the task.
        assert relNode.getDistribution().getTarget() instanceof RoutingTarget.TableTarget;
        RoutingTarget.TableTarget partitioning = (RoutingTarget.TableTarget) relNode.getDistribution().getTarget();

        builder.setTaskSettings(
                new TaskSettings()
                        .setSearchShardTargets(partitioning.getSourceList())
                        .setAlgoType(relNode.getPhysicalSignature().map(PhysicalDataSignature::getAlgoType).
                                orElseThrow( () -> new PlannerException("missing algo type"))));

        builder.setTimeout(requestContext.getTimeout());

        TaskNode taskNode = new TaskNode(relNode);
        taskNode.setJobId(requestContext.getJobId());
        taskNode.setRequest(builder);

        // Children were pushed by earlier visits with the right one last, so the top of the stack
        // is the right input. Both children are attached left first, and the join takes their
        // place on the stack.
        TaskNode right = taskStack.pop();
        TaskNode left  = taskStack.pop();

        taskNode.addChild(left);
        taskNode.addChild(right);

        taskStack.addFirst(taskNode);

        // The join's output data is registered under the resource keyed by its physical signature
        // id.
        Resource join = jobPlanner.getResource(ResourceKey.of(physicalDataSignature.getId()));
        addDataResource(dataOutputId, join);
    }

    /**
     * Hash and bucket joins share the same request construction and differ only in the task class
     * the join action runs.
     */
    @Override
    public void visit(PhysicalHashJoin relNode) {
        addJoinTask(relNode, HashJoinTask.class);
    }

    @Override
    public void visit(PhysicalBucketJoin relNode) {
        addJoinTask(relNode, BucketJoinTask.class);
    }

    /**
     * Builds a project search task that runs the scan's expression tree as a query over the
     * table's concrete indexes, using its indices options and runtime mappings, and writes the
     * projected fields to the scan's output DataId.
     */
    @Override
    public void visit(DistributedTableScan relNode) {
        SearchTaskRequestBuilder builder = new SearchTaskRequestBuilder(esContext.getClient(),
                SearchTaskAction.INSTANCE);

        builder.setTaskClass(ProjectSearchTask.class);

        builder.setIndicesOptions(relNode.getRexSearchRequest().getIndicesOptions());

        builder.setIndices(relNode.getElasticsearchTable().getConcreteIndexes());

        builder.setQuery(ExpressionTreeUtil.toQueryBuilder(relNode.getExpressionTree()));

        builder.setRuntimeMappings(relNode.getRexSearchRequest().getRuntimeMappings());

        PhysicalField [] abstractFields = relNode.getPhysicalFields();

        // A scan feeding a join must have exactly one key column.
        assert relNode.getKeyOffsets().length == 1;

        // Changes the key field's settings in the array returned by the node before that array is
        // handed to the builder: the field is marked as a virtual target and given the node's id
        // field encoding.
        abstractFields[relNode.getKeyOffsets()[0]].getFieldSettings().setTargetVirtual(true);
        abstractFields[relNode.getKeyOffsets()[0]].getFieldSettings().setIdFieldEncoding(relNode.getIdFieldEncoding());

        builder.setProjection(abstractFields);

        // The algo type comes from the physical signature and is required. It decides the shard
        // targeting below and the parent resource at the end.
        JoinQueryBuilder.AlgoType algoType = relNode.getPhysicalSignature().map(PhysicalDataSignature::getAlgoType)
                .orElseThrow( () -> new PlannerException("missing algo type"));

        TaskSettings taskSettings = new TaskSettings()
                .setNodeIds(relNode.getDistribution().getTarget().getNodeIds())
                .setAlgoType(algoType);

        // Only routing joins also pin shard targets, taken from the table target's source list;
        // other algorithms set only the node ids.
        if (JoinQueryBuilder.AlgoType.ROUTING_JOIN == algoType) {
            assert relNode.getDistribution().getTarget() instanceof RoutingTarget.TableTarget;
            taskSettings.setShardTargets(((RoutingTarget.TableTarget) relNode.getDistribution().getTarget()).getSourceList());
        }

        builder.setTaskSettings(taskSettings);

        builder.setJobId(requestContext.getJobId());

        PhysicalDataSignature physicalDataSignature = relNode.getPhysicalSignature()
                .orElseThrow( () -> new PlannerException("This relation expects a physical data id"));

        DataId dataId = DataIds.toDataId(physicalDataSignature);
        builder.setOutputDataId(dataId);

        builder.setContextIds(relNode.getElasticsearchTable().getContextIds());

        builder.setTimeout(requestContext.getTimeout());

        TaskNode taskNode = new TaskNode(relNode);
        taskNode.setJobId(requestContext.getJobId());
        taskNode.setRequest(builder);

        // The parent of the output resource depends on the algo type. Broadcast, index and routing
        // joins place it under the resource of this stage's logical exchange data signature. Hash
        // joins place it under the resource keyed by the physical signature id. Any other type
        // registers no resource.
        switch (algoType) {
        case BROADCAST_JOIN:
        case INDEX_JOIN:
        case ROUTING_JOIN:
            {
               LogicalDataSignature logicalDataSignature = stageNode.getStageContext().getLogicalExchange().getDataSignature();
               Resource joinLogicalDataResource = jobPlanner.getResource(ResourceKey.of(logicalDataSignature));
               addDataResource(dataId, joinLogicalDataResource);
            break;
           }
        case HASH_JOIN:
            {
                Resource scanLogicalDataResource = jobPlanner.getResource(ResourceKey.of(physicalDataSignature.getId()));
                addDataResource(dataId, scanLogicalDataResource);
            }
            break;
        default:
            break;
        }

        // Pushed last, so that a following join visit pops it as one of its inputs.
        taskStack.addFirst(taskNode);
    }

    /**
     * Registers a DataDeleteResource for the data id, tied to the data's job id and to the scan
     * resource, under the given parent. The callback passed with it deletes the data through the
     * client.
     */
    private void addDataResource(DataId dataId, Resource parent) {
        jobPlanner.addResource(new DataDeleteResource(dataId.getJobId(), scanResource.getId(), dataId),
                parent, phyDataRes -> phyDataRes.deleteData(esContext.getClient()));
    }
}
