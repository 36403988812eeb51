/*
 * Carries a SearchLocks map to release, addressed to the nodes that hold its locks. The outer
 * nodes request derives its target node ids from the locks, and the per-node request holds its own
 * SearchLocks, which filterByNode narrows to one node's entries. Both types serialize the locks
 * with SearchLocks.writeTo.
 */
package io.siren.federate.core.action.search.lock;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.action.support.FederateRequest;

public class ReleaseLockRequest extends BaseNodesRequest<ReleaseLockRequest> implements FederateRequest {

    private final SearchLocks searchLocks;

    private String[] indices = null;

    /**
     * Target nodes come from getNodeIds, so each distinct node id among the locks appears once in
     * the target list, sorted, with a null id first.
     */
    public ReleaseLockRequest(SearchLocks contextIds) {
        super(contextIds.getNodeIds());
        this.searchLocks = contextIds;
    }

    /**
     * Indices are read after the locks; because writeTo sends a null array as an empty one, a
     * request whose indices were never set arrives with an empty array rather than null.
     */
    public ReleaseLockRequest(StreamInput in) throws IOException {
        super(in);
        searchLocks = new SearchLocks(in);
        indices = in.readStringArray();
    }

    public SearchLocks getSearchLocks() {
        return searchLocks;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (searchLocks == null) {
            validationException = ValidateActions.addValidationError("no context ids specified", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        searchLocks.writeTo(out);
        out.writeStringArrayNullable(indices);
    }

    @Override
    public String[] indices() {
        return this.indices;
    }

    @Override
    public IndicesRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public static class ReleaseLockNodeRequest extends ActionRequest implements FederateRequest {

        private SearchLocks searchLocks;

        public ReleaseLockNodeRequest(SearchLocks contextIds) {
            this.searchLocks = contextIds;
        }

        public ReleaseLockNodeRequest(StreamInput in) throws IOException {
            super(in);
            searchLocks = new SearchLocks(in);
        }

        public SearchLocks getSearchLocks() {
            return searchLocks;
        }

        /**
         * Replaces the held locks with only those on nodeId; when all of them already belong to
         * that node the same instance is kept, otherwise a new SearchLocks holds the subset.
         */
        public void filterByNode(String nodeId) {
            searchLocks = searchLocks.filterByNode(nodeId);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            searchLocks.writeTo(out);
        }

        @Override
        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;
            if (searchLocks == null) {
                validationException = ValidateActions.addValidationError("contextIds is missing", validationException);
            }
            return validationException;
        }
    }
}
