/*
 * Contract for plan relations in the Elasticsearch convention. Each relation is rewritten through
 * a QueryRewriter, becomes a TaskNode through an ElasticsearchImplementor, can take in an equal
 * relation through accept, and builds its own action request.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.planner.dispatch.TaskNode;

import java.util.Optional;

import org.apache.calcite.adapter.elasticsearch.ElasticsearchRel;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;

public interface ElasticsearchRelNode extends RelNode {

    Convention convention = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

    /**
     * Inputs are handled before this node, so rewriteScan sees children before their parent.
     */
    default void implement(QueryRewriter rewriter) {
        for (RelNode input : getInputs()) {
            ((ElasticsearchRelNode) input).implement(rewriter);
        }
        rewriter.rewriteScan(this);
    }

    default TaskNode implement(ElasticsearchImplementor implementor) {
        return implementor.implement(this);
    }

    void accept(ElasticsearchRelNode rel);

    ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor);

    /**
     * An empty id means the implementor never shares this relation's node with another relation.
     */
    default Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

}
