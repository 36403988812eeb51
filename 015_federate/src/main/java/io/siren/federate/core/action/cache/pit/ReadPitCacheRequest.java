/*
 * Carries context ids to the nodes they list, so each node can read its cached point-in-time data.
 * The outer request targets the node ids taken from contextIds and also holds an indices array set
 * through the WildcardIndicesRequest setter. The nested NodeRequest carries only the context ids.
 * The field order in writeTo must match the stream constructors.
 */
package io.siren.federate.core.action.cache.pit;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.action.builder.WildcardIndicesRequest;
import io.siren.federate.core.action.search.context.ContextIds;

public class ReadPitCacheRequest extends BaseNodesRequest<ReadPitCacheRequest> implements WildcardIndicesRequest {

    private String[] indices = null;
    private final ContextIds contextIds;

    /**
     * contextIds must not be null, because its node ids are read at construction, before validate
     * can run.
     */
    public ReadPitCacheRequest(ContextIds contextIds) {
        super(contextIds.getNodeIds());
        this.contextIds = contextIds;
    }

    public ReadPitCacheRequest(StreamInput in) throws IOException {
        super(in);
        this.contextIds = new ContextIds(in);
        this.indices = in.readStringArray();
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    /**
     * Only a missing contextIds is rejected; a null result means the request is valid.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("no context ids specified", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        contextIds.writeTo(out);
        out.writeStringArrayNullable(this.indices);
    }

    @Override
    public String[] indices() {
        return indices;
    }

    @Override
    public IndicesRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    /**
     * Per-node form; restrictToNode swaps its context ids for what ContextIds.restrictToNode
     * returns for that node.
     */
    public static class NodeRequest extends TransportRequest implements WildcardIndicesRequest {

        private ContextIds contextIds;

        public NodeRequest(ContextIds contextIds) {
            this.contextIds = contextIds;
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
            this.contextIds = new ContextIds(in);
        }

        public ContextIds getContextIds() {
            return contextIds;
        }

        public void restrictToNode(String nodeId) {
            contextIds = contextIds.restrictToNode(nodeId);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            contextIds.writeTo(out);
        }
    }
}
