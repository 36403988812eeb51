package io.siren.federate.core.planner.rel;

import java.util.Optional;

import org.apache.calcite.adapter.elasticsearch.ElasticsearchRel;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;

import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.planner.execution.ActionNode;

/**
* Relational expression that uses Elasticsearch calling convention.
*/
public interface ElasticsearchNode extends RelNode {
    /**
     * Convention that marks relational expressions implemented by this planner.
     */
    Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

    /**
     * Lets the rewriter visit the inputs first, then this relation. This is used to know where to put
     * a custom query, such as {@link io.siren.federate.core.index.query.DataPathQuery}.
     */
    default void accept(QueryRewriter rewriter) {
        // Inputs are rewritten before this relation, depth first. Every input must itself be an
        // ElasticsearchNode.
        for (RelNode input : getInputs()) {
            ((ElasticsearchNode)input).accept(rewriter);
        }
        rewriter.rewriteRel(this);
    }

    /**
     * Implements node to create one execution step.
     */
    default ActionNode implement(final Implementor implementor) {
        return implementor.translate(this);
    }

    /**
     * Called when a relation sharing this relation's data output is implemented.
     * @param rel
     */
    void visitChild(ElasticsearchNode rel);

    /**
     * Builds a request to execute on cluster this relational expression.
     */
    ActionRequestBuilder buildRequest(Implementor implementor);

    /**
     * Returns the output which contains the data set of this stage.
     */
    default Optional<DataId> getDataOutputId() {
        // With no output id, a node is never shared with another relation.
        return Optional.empty();
    }
}
