package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.execution.task.TaskNode;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Internal implementor to convert relational operations into requests
 */
public class TaskTreeBuilder {

    /**
     * The request context to build the request
     */
    private final RequestContext requestContext;

    /**
     * One task node per data output id. A later relation with an equal id reuses the existing
     * node.
     */
    private final ConcurrentMap<DataId, TaskNode> nodesByOutputId;

    /**
     * The planner context to build the request.
     */
    private final PlannerContext context;

    /**
     * Creates a request implementor with a specific request context
     *
     * @param requestContext execution context
     */
    public TaskTreeBuilder(PlannerContext context, RequestContext requestContext) {
        this.requestContext = requestContext;
        this.nodesByOutputId = new ConcurrentHashMap<>();
        this.context = context;
    }

    /**
     * Converts the relation into a task node and its children
     *
     * @param rel The relation with push-down capabilities to convert
     * @return The translated task node
     */
    public TaskNode toTaskNode(ElasticsearchRel rel) {
        // Relations without an output id always get a fresh node and are never merged.
        TaskNode newNode = new TaskNode(rel);
        newNode.setJobId(requestContext.getJobId());
        TaskNode node = newNode;

        Optional<DataId> optionalDataOutputId = rel.getDataOutputId();
        if (optionalDataOutputId.isPresent()){
            // compute is atomic per key. On a duplicate, the existing relation absorbs rel through
            // addInput, and newNode is dropped unpopulated.
            node = nodesByOutputId.compute(optionalDataOutputId.get(), (dataId, previousNode) -> {
                if (previousNode == null){
                    return newNode;
                } else {
                    previousNode.getRelation().addInput(rel);
                    return previousNode;
                }
            });
        }

        // only populate node if it does not exist before
        if (node == newNode){
            // Runs outside compute because populateNode recurses into toTaskNode, and updating the
            // same ConcurrentHashMap from inside a compute function is not allowed.
            populateNode(rel, node);
        }
        return node;
    }    

    private void populateNode(ElasticsearchRel rel, TaskNode node) {
        ActionRequestBuilder request = rel.buildRequest(context, requestContext);
        node.setRequest(request);

        // Children are built depth-first. An input shared by several parents yields the same child
        // node under each of them.
        for (RelNode input : rel.getInputs()) {
            TaskNode childNode = toTaskNode((ElasticsearchRel) input);
            node.addChild(childNode);
        }
    }

}
