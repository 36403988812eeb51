/*
 * Carries a point-in-time id and context to every node listed in the context ids, so they can be
 * cached beside those nodes' shard search contexts. The outer request targets the node ids taken
 * from contextIds. It also holds an optional indices array set through the WildcardIndicesRequest
 * setter. The nested NodeRequest is the per-node copy and leaves out the indices. Both classes
 * write fields in a fixed order that their stream constructors read back, so a new field must go
 * into both sides at the same position.
 */
package io.siren.federate.core.action.cache.pit;

import io.siren.federate.core.action.builder.WildcardIndicesRequest;
import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CreatePitCacheRequest extends BaseNodesRequest<CreatePitCacheRequest> implements WildcardIndicesRequest {

    /**
     * Stays null until indices(String...) is called; writeTo uses the nullable array writer for
     * it.
     */
    private String[] indices = null;
    private final ContextIds contextIds;
    private final String pitId;
    private final PitExecutionContext.PitContext pitContext;

    /**
     * contextIds must not be null here, because its node ids are read at construction, before
     * validate can run.
     */
    public CreatePitCacheRequest(ContextIds contextIds, String pitId, PitExecutionContext.PitContext pitContext) {
        super(contextIds.getNodeIds());
        this.contextIds = contextIds;
        this.pitId = pitId;
        this.pitContext = pitContext;
    }

    /**
     * Reads in the order writeTo writes: base fields, context ids, indices, pit id, then pit
     * context.
     */
    public CreatePitCacheRequest(StreamInput in) throws IOException {
        super(in);
        this.contextIds = new ContextIds(in);
        this.indices = in.readStringArray();
        this.pitId = in.readString();
        this.pitContext = PitExecutionContext.PitContext.readFrom(in);
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public String getPitId() {
        return pitId;
    }

    public PitExecutionContext.PitContext getPitContext() {
        return pitContext;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("no context ids specified", validationException);
        }
        if (Strings.isNullOrEmpty(pitId)) {
            validationException = ValidateActions.addValidationError("no pit id specified", validationException);
        }

        if (pitContext == null) {
            validationException = ValidateActions.addValidationError("no pit context specified", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        contextIds.writeTo(out);
        out.writeStringArrayNullable(this.indices);
        out.writeString(pitId);
        pitContext.writeTo(out);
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
     * Per-node form sent to each target node. It repeats the context ids, pit id and pit context,
     * but not the indices.
     */
    public static class NodeRequest extends TransportRequest implements WildcardIndicesRequest {

        /**
         * Not final, because restrictToNode replaces it.
         */
        private ContextIds contextIds;
        private final String pitId;
        private final PitExecutionContext.PitContext pitContext;

        public NodeRequest(ContextIds contextIds, String pitId, PitExecutionContext.PitContext pitContext) {
            this.contextIds = contextIds;
            this.pitId = pitId;
            this.pitContext = pitContext;
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
            this.contextIds = new ContextIds(in);
            this.pitId = in.readString();
            this.pitContext = PitExecutionContext.PitContext.readFrom(in);
        }

        public ContextIds getContextIds() {
            return contextIds;
        }

        public String getPitId() {
            return pitId;
        }

        public PitExecutionContext.PitContext getPitContext() {
            return pitContext;
        }

        /**
         * Replaces the context ids with what ContextIds.restrictToNode returns for nodeId, leaving
         * the pit id and context untouched.
         */
        public void restrictToNode(String nodeId) {
            contextIds = contextIds.restrictToNode(nodeId);
        }

        /**
         * Same field order as the stream constructor above, without the indices.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            contextIds.writeTo(out);
            out.writeString(pitId);
            pitContext.writeTo(out);
        }
    }
}
