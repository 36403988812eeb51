/*
 * Cluster-level request that names the jobs to clean and the nodes to clean them on. The transport
 * action copies its job ids into each per-node request. The default constructor starts from
 * FederateNodes.legacyNodeAttributes as the node selection, and the builder's setNodeIds replaces
 * it.
 */
package io.siren.federate.core.action.job;

import io.siren.federate.core.nodes.FederateNodes;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CleanJobsNodesRequest extends BaseNodesRequest<CleanJobsNodesRequest> {

    private String[] jobIds;

    public CleanJobsNodesRequest() {
        super(FederateNodes.legacyNodeAttributes);
    }

    /**
     * Reads the job ids after the parent's fields, matching the order writeTo uses.
     */
    public CleanJobsNodesRequest(StreamInput in) throws IOException {
        super(in);
        jobIds = in.readStringArray();
    }

    public final CleanJobsNodesRequest setJobIds(String... jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public final String[] getJobIds() {
        return this.jobIds;
    }

    /**
     * Only a null array is rejected. An empty array passes validation, and the node loops then
     * clean nothing.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (jobIds == null) {
            validationException =
                    ValidateActions.addValidationError("Job ids are missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(jobIds);
    }
}
