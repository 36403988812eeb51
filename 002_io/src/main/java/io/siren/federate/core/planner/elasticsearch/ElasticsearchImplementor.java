/*
 * Turns a tree of Elasticsearch relations into a tree of TaskNode objects in two passes:
 * createNode builds and merges the nodes, then buildRequests asks each relation for its transport
 * request. The nodes map is shared state that outlives a single convert call, so relations with
 * the same data output id are merged across every tree converted by one implementor.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.task.TaskNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.client.internal.Client;

/**
 * This implementor creates a task tree from an elasticsearch relation tree.
 *
 * Relations sharing the same data output id are mapped to a single task node.
 */
public class ElasticsearchImplementor {

    private final Client client;

    private final FederateContext federateContext;

    private final ConcurrentMap<DataId, TaskNode> nodes;

    private final PlannerContext planContext;

    public ElasticsearchImplementor(PlannerContext context, FederateContext fContext) {
        client = context.getClient();
        federateContext = fContext;
        nodes = new ConcurrentHashMap<>();
        planContext = context;
    }

    public Client getClient() {
        return client;
    }

    public FederateContext getFederateContext() {
        return federateContext;
    }

    public PlannerContext getPlanContext() {
        return planContext;
    }

    /**
     * Converts the relation rel into an executable task tree.
     * @param rel the relation
     */
    public TaskNode convert(ElasticsearchRel rel) {
        TaskNode node = createNode(rel);
        buildRequests(node);
        return node;
    }

    private TaskNode createNode(ElasticsearchRel rel) {
        TaskNode newNode = new TaskNode(rel);
        newNode.setLimiter(federateContext.getLimiter());
         TaskNode node = newNode;
        
        Optional<DataId> optionalDataOutputId = rel.getDataOutputId();
        if (optionalDataOutputId.isPresent()) {
            // compute makes the lookup and the insert atomic: the first relation with a given id
            // keeps its new node, and each later one is folded into the existing node's relation
            // through rewrite.
            node = nodes.compute(optionalDataOutputId.get(), (dataId, previousNode) -> {
                if (previousNode == null) {
                    return newNode;
                }
                previousNode.getRelation().rewrite(rel);
                return previousNode;
            });
        } 
        // Only a node created by this call descends into its inputs; a reused node already has its
        // children, so a shared subtree is linked again as a child but not rebuilt.
        if (node == newNode) {
            for (RelNode input : rel.getInputs()) {
                TaskNode childNode = createNode((ElasticsearchRel) input);
                node.addChild(childNode);
            }
        }
        return node;
    }


    /**
     * Build the transport request for the current node and its children recursively.
     */
    private void buildRequests(TaskNode node) {
        // Requests are built only after the whole tree exists, so every rewrite from merged
        // relations is applied before buildRequest reads the relation.
        node.setRequest(node.getRelation().buildRequest(this));
        for (TaskNode child : node.getChildren()) {
            buildRequests(child);
        }
    }

}
