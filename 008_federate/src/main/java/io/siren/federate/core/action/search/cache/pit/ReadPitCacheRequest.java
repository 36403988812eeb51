/*
 * Carries the request that looks up the pit context cached behind a set of search locks. The outer
 * request targets the node ids the locks report and serializes the locks plus optional indices.
 * Each node receives a ReadPitCacheNodeRequest with the same locks, which selectNode can narrow to
 * that node's entries. Validation only requires the locks.
 */
package io.siren.federate.core.action.search.cache.pit;

import java.io.IOException;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.support.FederateRequest;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ReadPitCacheRequest extends BaseNodesRequest<ReadPitCacheRequest> implements FederateRequest {

    /**
     * Entries naming the shard reader contexts to inspect; their node ids choose the target nodes.
     */
    private final SearchLocks contextIds;

    private String[] indices = null;

    public ReadPitCacheRequest(SearchLocks contextIds) {
        // Addressed only to the nodes that appear in the locks.
        super(contextIds.getNodeIds());

        this.contextIds = contextIds;
    }

    /**
     * Reads the base request, the locks, then the indices, matching the order writeTo writes them.
     */
    public ReadPitCacheRequest(final StreamInput in) throws IOException {
        super(in);

        contextIds = new SearchLocks(in);
        indices = in.readStringArray();
    }

    public SearchLocks contextIds() {
        return contextIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;

        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("no context ids specified",
                    validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);

        contextIds.writeTo(out);
        out.writeStringArrayNullable(indices);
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
     * Per-node request carrying just the locks, without indices.
     */
    public static class ReadPitCacheNodeRequest extends ActionRequest implements FederateRequest {

        private SearchLocks contextIds;

        public ReadPitCacheNodeRequest(SearchLocks contextIds) {
            this.contextIds = contextIds;
        }

        public ReadPitCacheNodeRequest(final StreamInput in) throws IOException {
            super(in);

            contextIds = new SearchLocks(in);
        }

        public SearchLocks getContextIds() {
            return contextIds;
        }

        /**
         * Replaces the locks with the subset filterByNode returns for the node id, which is why
         * the field is not final.
         */
        public void selectNode(final String nodeId) {
            contextIds = contextIds.filterByNode(nodeId);
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);

            contextIds.writeTo(out);
        }

        @Override
        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;

            if (contextIds == null) {
                validationException = ValidateActions.addValidationError(
                        "contextIds is missing", validationException);
            }

            return validationException;
        }
    }
}
