/*
 * Turns a tree of Elasticsearch plan relations into a tree of TaskNodes, each holding a request
 * built by its relation. implement works in two passes: createNode builds the node tree, and then
 * assignTasks walks it and has each node's relation build its request against this implementor's
 * client, job id, timeout and context. Relations with equal data output ids share one node through
 * a concurrent cache. The cache lives as long as the implementor, so later implement calls on the
 * same instance can reuse nodes from earlier ones.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.dispatch.TaskNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;

public class ElasticsearchImplementor {

  private final Client client;
  private final String jobId;
  private final Long taskTimeout;
  private final ConcurrentMap<DataId, TaskNode> nodeCache;
  private final PlannerContext context;

  public ElasticsearchImplementor(PlannerContext context, String jobId, @Nullable Long taskTimeout) {
    this.client = context.getClient();
    this.jobId = jobId;
    this.taskTimeout = taskTimeout;
    this.nodeCache = new ConcurrentHashMap<>();
    this.context = context;
  }

  public Client getClient() {
    return client;
  }

  public String getJobId() {
    return jobId;
  }

  public Long getTaskTimeout() {
    return taskTimeout;
  }

  public ConcurrentMap<DataId, TaskNode> getNodeCache() {
    return nodeCache;
  }

  public PlannerContext getContext() {
    return context;
  }

  /**
   * The whole tree is built before any request, so every accept merge has happened by the time a
   * relation's buildRequest runs.
   */
  public TaskNode implement(ElasticsearchRelNode rel) {
    TaskNode node = createNode(rel);
    assignTasks(node);
    return node;
  }

  /**
   * A relation with no data output id always gets a new node. With an id, compute does one atomic
   * step: it either stores the new node, or passes the incoming relation to the cached node's
   * relation through accept and returns the cached node.
   */
  private TaskNode createNode(ElasticsearchRelNode rel) {
    TaskNode newNode = new TaskNode(rel);
    newNode.setJobId(jobId);
    TaskNode node = newNode;
    Optional<DataId> optionalDataOutputId = rel.getDataOutputId();
    if (optionalDataOutputId.isPresent()) {
      node = nodeCache.compute(optionalDataOutputId.get(), (dataId, previousNode) -> {
        if (previousNode == null) {
          return newNode;
        }
        previousNode.getPlanRel().accept(rel);
        return previousNode;
      });
    }
    // The identity check tells whether compute kept the new node. Only a new node builds children
    // from its inputs, so a reused node keeps the subtree it got when it was first created.
    if (node == newNode) {
      for (RelNode input : rel.getInputs()) {
        TaskNode childNode = createNode((ElasticsearchRelNode) input);
        node.addChild(childNode);
      }
    }
    return node;
  }

  /**
   * Pre-order walk. A shared node reached through several parents has its request rebuilt on each
   * visit.
   */
  private void assignTasks(TaskNode node) {
    node.setRequest(node.getPlanRel().buildRequest(this));
    for (TaskNode child : node.getChildren()) {
      assignTasks(child);
    }
  }
}
