/*
 * Carries the request that stores a pit context in the reader contexts referenced by a set of
 * search locks. The outer request targets the node ids the locks report and carries the locks, the
 * pit id and the pit context. Each node receives a CreatePitCacheNodeRequest with the same three
 * values, which selectNode can narrow to that node's entries. Both classes write their fields in a
 * fixed order that their stream constructors read back in the same order, and both require all
 * three values in validate.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.support.FederateRequest;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CreatePitCacheRequest extends BaseNodesRequest<CreatePitCacheRequest> implements FederateRequest {

    /**
     * Shard-to-context entries naming the reader contexts that receive the pit context; their node
     * ids also pick the target nodes.
     */
    private final SearchLocks contextIds;

    /**
     * Stays null unless indices(String...) sets it.
     */
    private String[] indices = null;

    private final String pitId;

    private final PitExecutionContext.PitContext pitContext;

    public CreatePitCacheRequest(SearchLocks contextIds, String pitId,
            PitExecutionContext.PitContext pitContext) {
        // The nodes request is addressed to exactly the node ids the locks report, so a node
        // holding no lock gets no node request.
        super(contextIds.getNodeIds());

        this.contextIds = contextIds;
        this.pitId = pitId;
        this.pitContext = pitContext;
    }

    /**
     * Reads in the order writeTo writes: base request, locks, indices, pit id, then pit context;
     * changing one side without the other corrupts the stream.
     */
    public CreatePitCacheRequest(final StreamInput in) throws IOException {
        super(in);

        contextIds = new SearchLocks(in);
        indices = in.readStringArray();
        pitId = in.readString();
        pitContext = PitExecutionContext.PitContext.readFrom(in);
    }

    public SearchLocks contextIds() {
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
            validationException = ValidateActions.addValidationError("no context ids specified",
                    validationException);
        }
        if (Strings.isNullOrEmpty(pitId)) {
            validationException = ValidateActions.addValidationError("no pit id specified",
                    validationException);
        }
        if (pitContext == null) {
            validationException = ValidateActions.addValidationError("no pit context specified",
                    validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);

        contextIds.writeTo(out);
        out.writeStringArrayNullable(indices);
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
     * Per-node form of the outer request, without indices; it carries the locks, pit id and pit
     * context that the node operation applies to that node's reader contexts.
     */
    public static class CreatePitCacheNodeRequest extends ActionRequest implements FederateRequest {

        /**
         * Not final because selectNode replaces it with a node-filtered copy.
         */
        private SearchLocks contextIds;

        private final String pitId;

        private final PitExecutionContext.PitContext pitContext;

        public CreatePitCacheNodeRequest(SearchLocks contextIds, String pitId,
                PitExecutionContext.PitContext pitContext) {
            this.contextIds = contextIds;
            this.pitId = pitId;
            this.pitContext = pitContext;
        }

        public CreatePitCacheNodeRequest(final StreamInput in) throws IOException {
            super(in);

            contextIds = new SearchLocks(in);
            pitId = in.readString();
            pitContext = PitExecutionContext.PitContext.readFrom(in);
        }

        public SearchLocks getContextIds() {
            return contextIds;
        }

        public String getPitId() {
            return pitId;
        }

        public PitExecutionContext.PitContext getPitContext() {
            return pitContext;
        }

        /**
         * Keeps only the lock entries that filterByNode returns for the node id, so later
         * serialization and reads of getContextIds see just that subset.
         */
        public void selectNode(final String nodeId) {
            contextIds = contextIds.filterByNode(nodeId);
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);

            // Same field order as the stream constructor: locks, pit id, pit context.
            contextIds.writeTo(out);
            out.writeString(pitId);
            pitContext.writeTo(out);
        }

        @Override
        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;

            if (contextIds == null) {
                validationException = ValidateActions.addValidationError(
                        "contextIds is missing", validationException);
            }
            if (Strings.isNullOrEmpty(pitId)) {
                validationException = ValidateActions.addValidationError("pitId is missing",
                        validationException);
            }
            if (pitContext == null) {
                validationException = ValidateActions.addValidationError("pit context is missing",
                        validationException);
            }

            return validationException;
        }
    }
}
