package io.siren.federate.core.planner.execution.job;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.lock.DataResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.TaskResource;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskVisitor;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.JoinCostScan;
import io.siren.federate.core.planner.physical.NestedLoopJoin;
import io.siren.federate.core.planner.physical.ScanRel;

/**
 * A task visitor that registers a resource for each visited task
 * and the data ids of the inputs under the current parent resource.
 */
public class PlanJobVisitor implements TaskVisitor {
    private static final Logger LOGGER = LogManager.getLogger(PlanJobVisitor.class);
    /**
     * The top of this stack is the parent under which data ids are registered. The root job is
     * pushed in the constructor and stays at the bottom, so peek returns a resource as long as
     * enter and exit calls are balanced.
     */
    private final Deque<Resource> jobStack = new ArrayDeque<>();
    private final ResourceManager blackboard;
    private final Resource job;
    private final Optional<Resource> pitJob;
    private final Client client;
    private final TimeValue internalActionsTimeout;

    public PlanJobVisitor(ResourceManager blackboard, Resource job,
                          Optional<Resource> pit, Client client, TimeValue internalActionsTimeout) {
        this.blackboard = blackboard;
        this.job = job;
        this.pitJob = pit;
        this.client = client;
        this.internalActionsTimeout = internalActionsTimeout;
        jobStack.push(job);
    }

    /**
     * Registers the resource of the visited task and the data ids of its inputs.
     * @param taskNode is a task to be visited
     * @return the visited task
     */
    @Override
    public TaskNode enter(TaskNode taskNode) {
        final ElasticsearchRel rel = taskNode.getRelation();
        // Task resources are always parented on the root job, not on the stack top. Only data ids
        // follow the stack.
        final Resource relResource = blackboard.acquireWithParent(ResourceId.taskResourceId, taskNode, TaskResource::new, job);
        // Popped again in exit, so enter and exit must be called in matching pairs.
        jobStack.push(relResource);

        if (rel instanceof ScanRel joinRel) {
            boolean isInnerJoin = hasRemoteInput(joinRel);
            //set these attributes for debugging
            if (LOGGER.isDebugEnabled()) {
                relResource.setAttribute("deweyPath", joinRel.getRequestInfo().toString());
                relResource.setAttribute("isInnerJoin", isInnerJoin);
            }
            visitJoinInputs(joinRel);
            // with a pit, the input data is also registered under the pit job
            runJoinWithPit(joinRel, isInnerJoin);
        } else if (rel instanceof JoinCostScan joinTaskRel) {
            boolean isInnerJoin = hasRemoteInput(joinTaskRel);
            //set these attributes for debugging
            if (LOGGER.isDebugEnabled()) {
                relResource.setAttribute("deweyPath", joinTaskRel.getRequestInfo().toString());
                relResource.setAttribute("isInnerJoin", isInnerJoin);
            }
            visitJoinInputs(joinTaskRel);
        } else if (rel instanceof DistributedJoin distJoinTaskRel) {
            // A distributed join registers the outputs of both sides under the current task
            // resource and never under the pit job.
            registerDataIds(distJoinTaskRel.getLeftInput().getDataOutputId());
            registerDataIds(distJoinTaskRel.getRightInput().getDataOutputId());
        }
        return taskNode;
    }

    /**
     * Returns true if any input of the join is a nested loop join.
     */
    private boolean hasRemoteInput(JoinCostScan rel) {
        for (int i = 0; i < rel.getInputs().size(); i++) {
            if (rel.getInput(i) instanceof NestedLoopJoin) {
                return true;
            }
        }
        return false;
    }

    private void runJoinWithPit(JoinCostScan joinRel, boolean isInnerJoin) {
        // Inputs are registered a second time, under the pit job, only when a pit job was given
        // and some input is a nested loop join.
        if (pitJob.isPresent() && isInnerJoin) {
            // The pit job is pushed only for the duration of this call so that registerDataIds
            // parents on it. The pop then restores the task resource as the parent.
            jobStack.push(pitJob.get());
            visitJoinInputs(joinRel);
            jobStack.pop();
        }
    }

    /**
     * Registers the data output of any input that is an {@link ElasticsearchRel}.
     */
    private void visitJoinInputs(final JoinCostScan joinRel) {
        for (int i = 0; i < joinRel.getInputs().size(); i++) {
            if (joinRel.getInput(i) instanceof ElasticsearchRel elasticsearchRel) {
                registerDataIds(elasticsearchRel.getDataOutputId());
            }
        }
    }

    /**
     * Registers the data id under the current parent resource,
     * with a release hook that deletes its data.
     */
    private void registerDataIds(Optional<DataId> optional) {
        // An empty optional registers nothing. The DataResource always records the root job id,
        // even when its parent is the pit job. Its release hook deletes the data using the client
        // and the internal actions timeout.
        optional.ifPresent(dataId -> blackboard.acquireWithParentAndRelease(ResourceId.dataResourceId, dataId,
                id -> new DataResource(id, job.getId(), dataId),
                jobStack.peek(), phyDataRes -> phyDataRes.delete(client, internalActionsTimeout)));
    }

    @Override
    public TaskNode exit(TaskNode taskNode) {
        // Removes the task resource pushed by enter.
        jobStack.pop();
        return taskNode;
    }

}
