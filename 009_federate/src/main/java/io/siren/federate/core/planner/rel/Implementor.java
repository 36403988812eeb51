/*
 * Turns a tree of planner nodes into a tree of action nodes for one job, then builds one request
 * per action node. A node with an output identifier is registered under it, and a later node with
 * an equal identifier reuses the registered action node, whose relation is told through
 * visitChild. Only newly made action nodes have their inputs expanded. Requests are then built
 * top-down. The map lives on the instance, so sharing spans every translate call made on it.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.planner.EsServices;
import io.siren.federate.core.planner.execution.ActionNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;

/**
 * Implementor is in charge of translate calcite nodes to elasticsearch based action nodes to
 * run query on elasticsearch.
 * 
 * <p>Nodes sharing the same data output are created only once.</p>
 */
public class Implementor {
    private final Client client;
    private final String jobId;
    /**
     * Null when no timeout was given; it is passed to join requests unchanged.
     */
    private final Long taskTimeout;
    /**
     * Keyed by output identifier, so sharing depends on DataId equality. Nodes without an
     * identifier are never stored.
     */
    private final ConcurrentMap<DataId, ActionNode> nodesByOutput;
    private final EsServices context;

    public Implementor(EsServices context, String jobId, @Nullable Long taskTimeout) {
        this.client = context.getClient();
        this.jobId = jobId;
        this.taskTimeout = taskTimeout;
        this.nodesByOutput = new ConcurrentHashMap<>();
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

    public ConcurrentMap<DataId, ActionNode> getNodesByOutput() {
        return nodesByOutput;
    }

    public EsServices getContext() {
        return context;
    }

    public ActionNode translate(ElasticsearchNode rel) {
        ActionNode node = createNode(rel);
        prepareRequest(node);
        return node;
    }

    private ActionNode createNode(ElasticsearchNode rel) {
        ActionNode newNode = new ActionNode(rel);
        newNode.setJobId(jobId);
        ActionNode node = newNode;
        Optional<DataId> optionalDataOutputId = rel.getDataOutputId();
        if (optionalDataOutputId.isPresent()) {
            // compute runs atomically for each key. The first caller stores its new node, and
            // later callers get the stored node back after its relation is told about the new one.
            node = nodesByOutput.compute(optionalDataOutputId.get(),
                (dataId, previousNode) -> {
                    if (previousNode == null) {
                        return newNode;
                    }
                    previousNode.getRelNode().visitChild(rel);
                    return previousNode;
                }
            );
        }
        // Reference check: a reused node already has its children, and expanding it again would
        // add duplicate children.
        if (node == newNode) {
            // only expand the inputs of a newly created node
            for (RelNode input : rel.getInputs()) {
                // Each input is cast to ElasticsearchNode, so every input in the tree must
                // implement it.
                ActionNode childNode = createNode((ElasticsearchNode)input);
                node.addChild(childNode);
            }
        }
        return node;
    }

    private void prepareRequest(ActionNode node) {
        // Built parent first. A shared node linked under several parents is reached once for each
        // link, and each visit sets its request builder again.
        node.setRequestBuilder(node.getRelNode().buildRequest(this));
        for (ActionNode child : node.getChildren()) {
            prepareRequest(child);
        }
    }
}
