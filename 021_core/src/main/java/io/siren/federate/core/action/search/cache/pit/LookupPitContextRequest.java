/*
 * Carries a request to read back a cached point-in-time context from the nodes named in a search
 * lock. The lock is the only payload. The outer request takes its node set from the lock's node
 * ids. The nested node request sends the lock over the wire and can be retargeted to one node with
 * retargetToNode. Indices are optional and stay null until set.
 */
package io.siren.federate.core.action.search.cache.pit;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.support.FederateIndicesRequest;

public class LookupPitContextRequest extends BaseNodesRequest<LookupPitContextRequest> implements FederateIndicesRequest {

    private final SearchLock contextIds;
    private String[] indices = null;

    public LookupPitContextRequest(final SearchLock contextIds) {
        // The lock is dereferenced here, so a null lock fails at construction before validate can
        // report it.
        super(contextIds.getNodeIds());
        this.contextIds = contextIds;
    }

    public SearchLock getContextIds() {
        return contextIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // The lock is the only required value; indices are not checked.
        if (contextIds==null) {
            validationException = ValidateActions.addValidationError("no context ids specified", validationException);
        }
        return validationException;
    }

    @Override
    public String[] indices() {
        return this.indices;
    }

    @Override
    public IndicesRequest indices(final String... indices) {
        this.indices = indices;
        return this;
    }

    public static class LookupPitContextNodeRequest extends ActionRequest implements FederateIndicesRequest {

        /**
         * Mutable so retargetToNode can replace the lock after construction.
         */
        private SearchLock contextIds;

        public LookupPitContextNodeRequest(final SearchLock contextIds) {
            this.contextIds = contextIds;
        }

        public LookupPitContextNodeRequest(final StreamInput in) throws IOException {
            super(in);
            // Reads the lock after the base fields, matching the order in writeTo.
            contextIds = new SearchLock(in);
        }

        public SearchLock getContextIds() {
            return contextIds;
        }

        public void retargetToNode(final String nodeId) {
            // The request keeps the lock returned by SearchLock.retargetToNode, so later reads see
            // that lock.
            contextIds = contextIds.retargetToNode(nodeId);
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            contextIds.writeTo(out);
        }

        @Override
        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;
            if (contextIds==null) {
                validationException = ValidateActions.addValidationError("contextIds is missing", validationException);
            }
            return validationException;
        }

        @Override
        public String getDescription() {
            return String.format("LookupPitContextNodeRequest[n] with {contextIds=%s, requestId=%s, shouldStoreResult=%s}",
                    contextIds, getRequestId(), getShouldStoreResult());
        }

   }

    @Override
    public String getDescription() {
        // Arrays.toString prints "null" while indices have not been set.
        return String.format("LookupPitContextRequest with {contextIds=%s, indices=%s, requestId=%s, shouldStoreResult=%s}",
                contextIds, Arrays.toString(indices), getRequestId(), getShouldStoreResult());
    }

}
