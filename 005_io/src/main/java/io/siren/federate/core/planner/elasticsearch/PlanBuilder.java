/*
 * Turns a tree of Elasticsearch relations into a tree of plan nodes that each hold a request
 * builder. planNode first builds the node tree in createNode, folding relations that share a data
 * output id into one node through nodeCache. It then walks the tree in finishNode and asks each
 * relation for its request builder, passing this builder so relations can read the client and the
 * federate context. nodeCache lives as long as this instance, so relations planned in separate
 * planNode calls on the same builder also merge.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.plan.node.PlanNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.client.internal.Client;

/**
 * Context for building a plan.
 */
public class PlanBuilder {

    private final Client client;
    private final FederateContext federateContext;
    /**
     * Maps a data output id to the first plan node created for it. Later relations with the same
     * id are folded into that node.
     */
    private final ConcurrentMap<DataId, PlanNode> nodeCache;
    private final PlannerContext planContext;

    public PlanBuilder(PlannerContext context, FederateContext esContext) {
        this.client = context.getClient();
        this.federateContext = esContext;
        this.nodeCache = new ConcurrentHashMap<>();
        this.planContext = context;
    }

    public Client getClient() {
        return client;
    }

    public FederateContext getFederateContext() {
        return federateContext;
    }

    public PlannerContext getPlanContext() {
        return this.planContext;
    }

    public PlanNode planNode(ElasticsearchRel rel) {
        // Request builders are created only after the whole tree is built, so each relation builds
        // its request after every merge into it has happened.
        PlanNode node = createNode(rel);
        finishNode(node);
        return node;
    }

    private PlanNode createNode(ElasticsearchRel rel) {
        PlanNode newNode = new PlanNode(rel);
        newNode.setJobId(federateContext.getJobId());
        PlanNode node = newNode;

        Optional<DataId> optionalDataOutputId = rel.getDataOutputId();
        if (optionalDataOutputId.isPresent()) {
            // relations sharing a data output id are planned as a single node
            node = nodeCache.compute(optionalDataOutputId.get(), (dataId, previousNode) -> {
               if (previousNode == null) {
                   return newNode;
               } else {
                   // merge the relation into the existing node:
                   previousNode.getRel().visit(rel);
                   return previousNode;
               }
            });
        }

        // A relation folded into an existing node adds no children; only the first relation's
        // inputs become child nodes. Each input is cast to ElasticsearchRel, so any other input
        // type fails with a ClassCastException.
        if (node == newNode) {
            // if we just created the node, plan its children:
            for (RelNode input : rel.getInputs()) {
                PlanNode childNode = createNode((ElasticsearchRel) input);
                node.addChild(childNode);
            }
        }
        return node;
    }

    private void finishNode(PlanNode node) {
        // Parents get their request builder before their children, depth first.
        node.setRequestBuilder(node.getRel().createRequestBuilder(this));
        for (PlanNode child : node.getChildren()) {
            finishNode(child);
        }
    }
}
