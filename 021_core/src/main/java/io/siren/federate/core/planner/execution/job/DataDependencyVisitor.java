/*
 * Records on the blackboard which data outputs each physical operator of a task-node tree reads. A
 * stack of scope keys starts with the job key. visitPre pushes each node's rel resource and
 * visitPost pops it, so each data dependency is filed under whatever sits on top. Scans and joins
 * register the DataIds of their Elasticsearch inputs. A scan with a remote input registers them a
 * second time under the point-in-time key when one is given.
 */
package io.siren.federate.core.planner.execution.job;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.DataResource;
import io.siren.federate.core.planner.aqp.scope.Keyed;
import io.siren.federate.core.planner.aqp.scope.RelResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.keys.IndexKey;
import io.siren.federate.core.planner.aqp.scope.keys.JobKey;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskNodeVisitor;
import io.siren.federate.core.planner.physical.ElasticsearchJoin;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.MultiInputRel;
import io.siren.federate.core.planner.physical.RemoteInputRel;
import io.siren.federate.core.planner.physical.ScanRel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class DataDependencyVisitor implements TaskNodeVisitor {

  private static final Logger LOGGER = LogManager.getLogger(DataDependencyVisitor.class);

  /**
   * Each push in visitPre needs its matching pop in visitPost; otherwise later dependencies are
   * filed under the wrong resource.
   */
  private final Deque<Keyed<?>> resourceStack = new ArrayDeque<>();
  private final Blackboard blackboard;
  private final IndexKey job;
  private final Optional<JobKey> pit;
  private final Client client;
  private final TimeValue internalActionsTimeout;

  public DataDependencyVisitor(Blackboard blackboard, IndexKey job, Optional<JobKey> pit, Client client, TimeValue internalActionsTimeout) {
    this.blackboard = blackboard;
    this.job = job;
    this.pit = pit;
    this.client = client;
    this.internalActionsTimeout = internalActionsTimeout;
    this.resourceStack.push(job);
  }

  @Override
  public TaskNode visitPre(TaskNode taskNode) {
    final ElasticsearchRel rel = taskNode.getPhysicalNode();
    final TaskId parentTaskId = taskNode.getTaskId();
    final RelResource relResource = blackboard.getOrCreate(
      ResourceType.REL,
      taskNode,
      RelResource::new,
      job
    );
    // Pushed before the registrations below, so this node's input DataIds are filed under its rel
    // resource.
    resourceStack.push(relResource);

    // Branches are tried in order, so a rel matching an earlier one never reaches a later one; any
    // other rel registers nothing, but its pushed resource is still popped in visitPost.
    if (rel instanceof ScanRel scan) {
      // Example: a scan with inputs [ElasticsearchRel A, RemoteInputRel B] and a PiT key present
      // registers A's DataId twice, first under the rel resource and then under the PiT key; with
      // no remote input only the first registration happens.
      final boolean isInnerJoin = hasRemoteInput(scan);
      if (LOGGER.isDebugEnabled()) {
        relResource.setAttribute("deweyPath", scan.getDeweyPath().toString());
        relResource.setAttribute("isInnerJoin", isInnerJoin);
      }

      // visit regular inputs without PiT ctx
      visitJoinInputs(parentTaskId, scan);

      // visit scan inputs with PiT ctx
      visitJoinWithPit(parentTaskId, scan, isInnerJoin);

    } else if (rel instanceof JoinRel join) {
      final boolean isInnerJoin = hasRemoteInput(join);
      if (LOGGER.isDebugEnabled()) {
        relResource.setAttribute("deweyPath", join.getDeweyPath().toString());
        relResource.setAttribute("isInnerJoin", isInnerJoin);
      }
      
      // visit regular joins without PiT ctx
      visitJoinInputs(parentTaskId, join);

    } else if (rel instanceof ElasticsearchJoin join) {
      // Both sides register whatever their rel type; a side without a DataId is skipped.
      registerDataResource(parentTaskId, join.getLeftRel().getDataOutputId());
      registerDataResource(parentTaskId, join.getRightRel().getDataOutputId());
    }
    return taskNode;
  }

  private boolean hasRemoteInput(MultiInputRel rel) {
    for (int i = 0; i < rel.getInputs().size(); i++) {
      if (rel.getInput(i) instanceof RemoteInputRel) {
        return true;
      }
    }
    return false;
  }

  /**
   * The PiT key is on top only during the nested registration; popping it restores the rel
   * resource before visitPost runs.
   */
  private void visitJoinWithPit(TaskId parentTaskId, MultiInputRel join, boolean isInnerJoin) {
    // visit inputs with PiT resource when defined
    if (pit.isPresent() && isInnerJoin) {
      resourceStack.push(pit.get());
      // handle dependencies to data of the Elasticsearch inputs
      visitJoinInputs(parentTaskId, join);
      resourceStack.pop();
    }
  }

  private void visitJoinInputs(TaskId parentTaskId, MultiInputRel join) {
    for (int i = 0; i < join.getInputs().size(); i++) {
      // handle dependencies to data of the Elasticsearch inputs
      if (join.getInput(i) instanceof ElasticsearchRel e) {
        registerDataResource(parentTaskId, e.getDataOutputId());
      }
    }
  }

  /**
   * An empty Optional registers nothing; otherwise the DataId becomes a DATA resource built with
   * the job's id, filed under the stack top, with a callback that releases it through the client
   * under the node's task id and the internal-actions timeout.
   */
  private void registerDataResource(final TaskId parentTaskId, Optional<DataId> inputEsRel) {
    inputEsRel.ifPresent(dataId -> {
      blackboard.getOrCreate(
        ResourceType.DATA,
        dataId,
        id -> new DataResource(id, job.getJobId()),
        resourceStack.peek(),
        phyDataRes -> phyDataRes.release(client, parentTaskId, internalActionsTimeout)
      );
    });
  }

  @Override
  public TaskNode visitPost(TaskNode taskNode) {
    resourceStack.pop();
    return taskNode;
  }
}
