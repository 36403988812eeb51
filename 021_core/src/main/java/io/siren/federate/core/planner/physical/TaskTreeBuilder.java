package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.tasks.TaskId;

/** This class guides the tree conversion to tasks
 * and attaches dependencies. Relations sharing the same data output
 * are attached to a single task node.
 */
public class TaskTreeBuilder {
	
	/**
	 * compute is atomic per key, so concurrent builds for the same data id end with a single node.
	 */
	private final ConcurrentMap<DataId,TaskNode> nodeByDataId;
	private final RequestContext requestContext;
	private final PlannerServices plannerContext;
	
	public TaskTreeBuilder(PlannerServices context,RequestContext requestContext) {
		this.requestContext = requestContext;
		this.nodeByDataId = new ConcurrentHashMap<>();
		this.plannerContext = context;
	}
	
	/**
	 * Process node by node, if a task node already exists for the same
	 * data output it is reused and the relation is bound to it.
	 */
	public TaskNode buildTask(ElasticsearchRel rel,TaskId plannerTaskId,TaskLimiter concurrentTaskLimiter) {
		//Build a new node
		
		
		TaskNode newNode = new TaskNode(rel,requestContext.getJobId(),plannerTaskId,concurrentTaskLimiter);
		//Check if it exist a node that can be reused
		TaskNode node = newNode;
		
		// A fresh node has already been built. It is dropped when a node for the same data id
		// already exists.
		Optional<DataId> optDataOuputId = rel.getDataOutputId();
		if(optDataOuputId.isPresent()) {
			DataId dataOutputId = optDataOuputId.get();
			node = nodeByDataId.compute(dataOutputId, (k,v) -> {
				if(v == null) {
					return newNode;
				}else {
					// Runs inside compute while the map entry is held, so bindInput must not touch
					// this builder's map.
					v.getPhysicalNode().bindInput(rel);
					return v;
				}
			});
		}
		
		
		
		//If it is the new node we continue iterating over the tree
		if(node == newNode) {
			// Children are built only for new nodes, so a shared subtree is expanded once.
			attachChildren(rel,node,concurrentTaskLimiter);
			return node;
		}
		
		return node;
	}
	
	private void attachChildren(ElasticsearchRel rel, TaskNode node, TaskLimiter concurrentTaskLimiter){
		
		// The request is made before the children so that they are built with this node's task id
		// as parent.
		ActionRequestBuilder actionRequest = rel.createActionRequest(plannerContext, requestContext,node.getTaskId());
		node.setRequest(actionRequest);
		for(RelNode input : rel.getInputs()) {
			// Every input must be an ElasticsearchRel, otherwise this cast throws.
			ElasticsearchRel realInput = (ElasticsearchRel) input;
			TaskNode childNode = buildTask(realInput, node.getTaskId(),concurrentTaskLimiter);
			node.addChild(childNode);
		}
	}
	
	
	

}
