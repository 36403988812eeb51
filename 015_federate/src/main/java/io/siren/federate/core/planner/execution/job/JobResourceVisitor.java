/*
 * Builds a resource tree for a job while an execution tree is walked. A stack starts with the job
 * node; visitNode registers a relation resource under the job and pushes it, and leaveNode pops
 * it. Data outputs of Elasticsearch inputs of search and plain joins, and both sides of equi
 * joins, become DataDeleteResource nodes under whatever is on top of the stack, with a callback
 * that deletes the data through the client. For a search join with a pit and a CartesianJoin
 * input, the same outputs are also bound under the pit node.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.execution.tasks.ExecutionVisitor;
import io.siren.federate.core.planner.execution.tasks.TaskNode;
import io.siren.federate.core.planner.physical.CartesianJoin;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.EquiJoinRel;
import io.siren.federate.core.planner.physical.JoinBase;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.SearchJoinRel;
import io.siren.federate.core.planner.resource.DataDeleteResource;
import io.siren.federate.core.planner.runtime.resource.RelationResource;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.runtime.resource.ResourceNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;

/**
 * Visitor used to build a tree of resources related to a job.
 * This tree is used to clean resources when the job is completed.
 */
public class JobResourceVisitor implements ExecutionVisitor {

    private static final Logger LOGGER = LogManager.getLogger(JobResourceVisitor.class);

    /**
     * The top of the stack is the parent for new data resources: the job at the bottom, one
     * relation resource per node being visited, and briefly the pit.
     */
    private final Deque<ResourceNode> resourceStack = new ArrayDeque<>();

    private final ResourceManagementBlackboard blackboard;
    private final ResourceNode job;
    private final Optional<ResourceNode> pit;
    private final Client client;

    public JobResourceVisitor(ResourceManagementBlackboard blackboard,
                              ResourceNode job,
                              Optional<ResourceNode> pit,
                              Client client) {
        this.blackboard = blackboard;
        this.job = job;
        this.pit = pit;
        this.client = client;
        // Seeding with the job keeps the stack non-empty through a balanced visit, so peek in
        // bindDataIds always has a parent.
        resourceStack.push(job);
    }

    @Override
    public TaskNode visitNode(TaskNode taskNode) {
        var rel = taskNode.getPhysicalRelation();
        // Relation resources hang directly under the job, not under the enclosing relation, so
        // relations are siblings; the pushed node is what data bindings for this node see.
        var relResource = blackboard.registerResource(new RelationResource(String.valueOf(rel.getId())), job);
        // Pushed for every node type, which matches the unconditional pop in leaveNode; skipping
        // the push for some type would unbalance the stack.
        resourceStack.push(relResource);
        if (rel instanceof SearchJoinRel) {
            var joinRel = (SearchJoinRel) rel;
            boolean isInnerJoin = hasElasticsearchInput(joinRel);
            // Attributes are recorded only when debug logging is on and are absent otherwise.
            if (LOGGER.isDebugEnabled()) {
                relResource.putAttribute("deweyPath", joinRel.getDeweyPath().toString());
                relResource.putAttribute("isInnerJoin", isInnerJoin);
            }
            visitElasticsearchInputs(joinRel);
            // Called after the first binding, so with a pit and a CartesianJoin input the same
            // data ids are registered twice: once under the relation resource and once under the
            // pit.
            runInnerJoinWithPit(joinRel, isInnerJoin);
        } else if (rel instanceof JoinRel) {
            var joinTaskRel = (JoinRel) rel;
            boolean isInnerJoin = hasElasticsearchInput(joinTaskRel);
            if (LOGGER.isDebugEnabled()) {
                relResource.putAttribute("deweyPath", joinTaskRel.getDeweyPath().toString());
                relResource.putAttribute("isInnerJoin", isInnerJoin);
            }
            visitElasticsearchInputs(joinTaskRel);
        } else if (rel instanceof EquiJoinRel) {
            // Equi joins bind the outputs of their left and right nodes whatever their type, and
            // never involve the pit.
            var distJoinTaskRel = (EquiJoinRel) rel;
            bindDataIds(distJoinTaskRel.getLeftNode().getDataOutputId());
            bindDataIds(distJoinTaskRel.getRightNode().getDataOutputId());
        }
        return taskNode;
    }

    private boolean hasElasticsearchInput(JoinBase rel) {
        // Returns true at the first CartesianJoin input; a join with no inputs gives false.
        for (int i = 0; i < rel.getInputs().size(); i++) {
            if (rel.getInput(i) instanceof CartesianJoin) {
                return true;
            }
        }
        return false;
    }

    private void runInnerJoinWithPit(JoinBase joinRel, boolean isInnerJoin) {
        if (pit.isPresent() && isInnerJoin) {
            // The pit is pushed only for this binding and popped right after, so later bindings
            // for the node go back under the relation resource.
            resourceStack.push(pit.get());
            visitElasticsearchInputs(joinRel);
            resourceStack.pop();
        }
    }

    private void visitElasticsearchInputs(JoinBase joinRel) {
        for (int i = 0; i < joinRel.getInputs().size(); i++) {
            // Inputs of other types are skipped.
            if (joinRel.getInput(i) instanceof ElasticsearchRel) {
                var elasticsearchRel = (ElasticsearchRel) joinRel.getInput(i);
                bindDataIds(elasticsearchRel.getDataOutputId());
            }
        }
    }

    private void bindDataIds(Optional<DataId> optional) {
        // An empty Optional registers nothing; the parent is read from the stack at bind time, and
        // the deletion callback uses the client held by this visitor.
        optional.ifPresent(
                dataId -> blackboard.registerResource(new DataDeleteResource(dataId.getId(),
                                job.getId(), dataId), resourceStack.peek(),
                        (phyDataRes) -> phyDataRes.deleteData(client))
        );
    }

    @Override
    public TaskNode leaveNode(TaskNode taskNode) {
        // Must pair with visitNode; an extra pop would remove the job or a parent's relation
        // resource from the stack.
        resourceStack.pop();
        return taskNode;
    }
}
