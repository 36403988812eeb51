package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.resource.BlackboardKey;
import io.siren.federate.core.planner.resource.DataEntry;
import io.siren.federate.core.planner.resource.JobResourceUser;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.engine.resource.TaskResource;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskNodeVisitor;
import io.siren.federate.core.planner.physical.DistributedJoinDataIdReader;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.JoinTaskRel;
import io.siren.federate.core.planner.physical.MultiInputRel;
import io.siren.federate.core.planner.physical.PhysicalRel;
import io.siren.federate.core.planner.physical.PitInputRel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;

/**
 * Visitor to identify resources such as DataIds and PIT to be acquired for a
 * job.
 *
 * The visitor tree should be the execution tree of the job. For each
 * {@link TaskNode} a resource is acquired under the job, which is then used as
 * the parent of the {@link DataId}s of its Elasticsearch inputs.
 * In addition, for any {@link JoinRel} with a PIT input, the data ids of its
 * inputs are also registered under the PIT resource.
 */
public class PlanResourceVisitor implements TaskNodeVisitor {
    private static final Logger logger = LogManager.getLogger(PlanResourceVisitor.class);

    /** Stack of parent resources; the top is the parent of newly registered data ids. */
    private final Deque<JobResourceUser> resourceStack = new ArrayDeque<>();
    private final ResourceBlackboard blackboard;
    private final JobResourceUser job;
    private final Optional<JobResourceUser> pit;
    private final Client client;
    private final TimeValue internalActionsTimeout;

    public PlanResourceVisitor(ResourceBlackboard blackboard, JobResourceUser job, Optional<JobResourceUser> pit,
                               Client client, TimeValue internalActionsTimeout) {
        this.blackboard = blackboard;
        this.job = job;
        this.pit = pit;
        this.client = client;
        this.internalActionsTimeout = internalActionsTimeout;
        // The job sits at the bottom of the stack, so data ids registered outside any task node
        // get the job as parent. Each visitNode push is matched by the pop in leaveNode, so the
        // job is never popped.
        resourceStack.push(job);
    }

    @Override
    public TaskNode visitNode(TaskNode taskNode) {
        PhysicalRel rel = taskNode.getPlanNode();
        // Each task resource is acquired directly under the job, not under the enclosing task on
        // the stack. Nested task nodes are therefore siblings under the job.
        var relResource = blackboard.acquire(BlackboardKey.TASK, taskNode, TaskResource::new, job);
        // While this node is visited, its task resource is the parent of every data id it
        // registers. leaveNode pops it again, so visitNode and leaveNode must always come in
        // pairs.
        resourceStack.push(relResource);
        if (rel instanceof JoinRel joinRel) {
            final boolean isInnerJoin = hasPitInput(joinRel);
            // These attributes are set only when debug logging is on, so nothing may depend on
            // them.
            if (logger.isDebugEnabled()) {
                relResource.setAttribute("deweyPath", joinRel.getDeweyPath().toString());
                relResource.setAttribute("isInnerJoin", isInnerJoin);
            }
            visitElasticsearchInputs(joinRel);
            // Only a JoinRel registers its inputs a second time, under the PIT. A JoinTaskRel
            // registers them under its task resource alone.
            pushPitForInnerJoin(joinRel, isInnerJoin);
        } else if (rel instanceof JoinTaskRel joinTaskRel) {
            final boolean isInnerJoin = hasPitInput(joinTaskRel);
            if (logger.isDebugEnabled()) {
                relResource.setAttribute("deweyPath", joinTaskRel.getDeweyPath().toString());
                relResource.setAttribute("isInnerJoin", isInnerJoin);
            }
            visitElasticsearchInputs(joinTaskRel);
        } else if (rel instanceof DistributedJoinDataIdReader distJoinTaskRel) {
            // Both sides are registered under this node's task resource. An empty Optional on
            // either side is skipped.
            registerDataIds(distJoinTaskRel.getLeft().getDataId());
            registerDataIds(distJoinTaskRel.getRight().getDataId());
        }
        return taskNode;
    }

    /**
     * Returns {@code true} if one of the inputs is a {@link PitInputRel},
     * {@code false} otherwise.
     */
    private boolean hasPitInput(MultiInputRel rel) {
        for (int i = 0; i < rel.getInputs().size(); i++) {
            if (rel.getInput(i) instanceof PitInputRel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the data ids of the inputs under the PIT resource if there is an innerjoin
     */
    private void pushPitForInnerJoin(MultiInputRel joinRel, boolean isInnerJoin) {
        if (pit.isPresent() && isInnerJoin) {
            // The PIT is pushed for this call only. The pop restores the task resource, so the
            // later pop in leaveNode still removes the right entry.
            resourceStack.push(pit.get());
            visitElasticsearchInputs(joinRel);
            resourceStack.pop();
        }
    }

    /**
     * For each Elasticsearch input to the {@linkplain MultiInputRel}, register its
     * {@linkplain DataId}
     */
    private void visitElasticsearchInputs(MultiInputRel joinRel) {
        for (int i = 0; i < joinRel.getInputs().size(); i++) {
            if (joinRel.getInput(i) instanceof PhysicalRel elasticsearchRel) {
                // Optionally include dataId if present
                registerDataIds(elasticsearchRel.getDataId());
            }
        }
    }

    private void registerDataIds(Optional<DataId> optional) {
        // The parent is whatever is on top of the stack: the job, a task resource or the PIT. When
        // the entry is released, its data is deleted within the internal actions timeout.
        optional.ifPresent(dataId -> blackboard.acquire(BlackboardKey.DATA_ID, dataId,
            id -> new DataEntry(id, job.getJobId(), dataId), resourceStack.peek(),
            phyDataRes -> phyDataRes.deleteData(client, internalActionsTimeout)));
    }

    @Override
    public TaskNode leaveNode(TaskNode taskNode) {
        resourceStack.pop();
        return taskNode;
    }
}
