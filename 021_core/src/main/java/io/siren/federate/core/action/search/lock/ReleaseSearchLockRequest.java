/*
 * Requests release of a search lock on the nodes that hold part of it. The top-level request is
 * addressed to the node ids taken from the lock. The nested node request carries the lock to a
 * single node and can be narrowed to that node through withNodeId. Requested indices are recorded
 * only so the request can report them as an indices request and in its description.
 */
package io.siren.federate.core.action.search.lock;

import java.io.IOException;
import java.util.Arrays;

import io.siren.federate.core.action.support.FederateIndicesRequest;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ReleaseSearchLockRequest extends BaseNodesRequest<ReleaseSearchLockRequest> implements FederateIndicesRequest {

    /**
     * Also supplies the target node ids at construction, so the nodes addressed are fixed by the
     * lock passed in.
     */
    private final SearchLock contextIds;

    /**
     * Null until indices(...) is called; indices() then returns that same array, and before then
     * the description prints it as "null".
     */
    private String[] requestedIndices = null;

    public ReleaseSearchLockRequest(SearchLock contextIds) {
        super(contextIds.getNodeIds());
        this.contextIds = contextIds;
    }

    public SearchLock getContextIds() {
        return contextIds;
    }

    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Only the presence of the lock is checked, so an empty lock passes.
        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("no context ids specified", validationException);
        }

        return validationException;
    }

    @Override
    public String[] indices() {
        return requestedIndices;
    }

    @Override
    public IndicesRequest indices(String... indices) {
        this.requestedIndices = indices;
        return this;
    }

    static public class ReleaseSearchLockNodeRequest extends ActionRequest implements FederateIndicesRequest {

        /**
         * Not final because withNodeId replaces it with a retargeted lock.
         */
        private SearchLock contextIds;

        public ReleaseSearchLockNodeRequest(SearchLock contextIds) {
            this.contextIds = contextIds;
        }

        public ReleaseSearchLockNodeRequest(StreamInput in) throws IOException {
            // Reads the parent fields first, then the lock, matching the order writeTo uses.
            super(in);
            contextIds = new SearchLock(in);
        }

        public SearchLock getContextIds() {
            return contextIds;
        }

        /**
         * Replaces the held lock with contextIds.retargetToNode(nodeId). This mutates the request, so any
         * later call starts from the already narrowed lock.
         */
        public void withNodeId(String nodeId) {
            this.contextIds = contextIds.retargetToNode(nodeId);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            contextIds.writeTo(out);
        }

        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;
            if (contextIds == null) {
                validationException = ValidateActions.addValidationError("contextIds is missing", validationException);
            }

            return validationException;
        }

        @Override
        public String getDescription() {
            return String.format("ReleaseSearchLockNodeRequest[n] with {contextIds=%s, requestId=%s, shouldStoreResult=%s}",
                    this.contextIds, this.getRequestId(), this.getShouldStoreResult());
        }
    }

    @Override
    public String getDescription() {
        return String.format("ReleaseSearchLockRequest with {contextIds=%s, indices=%s, requestId=%s, shouldStoreResult=%s}",
                this.contextIds, Arrays.toString(this.requestedIndices), this.getRequestId(), this.getShouldStoreResult());
    }
}
