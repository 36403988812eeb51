package io.siren.federate.core.planner.elasticsearch;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.task.TaskNode;

/**
 * Base interface for all elasticsearch relations.
 */
public interface ElasticsearchRel extends RelNode {

    /**
     * Accepts the rewriter and traverses inputs first, then itself.
     * @param deepRewriter the rewriter.
     */
    default void accept(QueryRewriter deepRewriter) {
        // Inputs are rewritten before this relation, so a join query here meets inputs whose own
        // queries are already final. Every input must be an ElasticsearchRel; any other input
        // throws ClassCastException.
        for (RelNode input : getInputs()) {
            ElasticsearchRel rel = (ElasticsearchRel) input;
            rel.accept(deepRewriter);
        }
        deepRewriter.rewrite(this);
    }

    /**
     * Implements the relation (delegates the implementation to the implementor)
     * @param implementor the implementor.
     * @return a task node.
     */
    default TaskNode implement(ElasticsearchImplementor implementor) {
        return implementor.convert(this);
    }

    /**
     * Rewrites this relation given another relation with the same data output id.
     * @param input the other relation.
     */
    void rewrite(ElasticsearchRel input);

    /**
     * Builds the action request builder.
     * @param implementor the implementor
     * @return the action request builder.
     */
    ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor);

    /**
     * Identifier of the data this relation outputs, if any.
     */
    default Optional<DataId> getDataOutputId() {
        // With no id, the implementor never merges this relation with another one.
        return Optional.empty();
    }

    /**
     * Calling convention shared by every relation of this interface.
     */
    Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

}
