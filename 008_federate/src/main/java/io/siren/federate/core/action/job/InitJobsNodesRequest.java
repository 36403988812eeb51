/*
 * Cluster-level request that names one job to set up and the nodes to set it up on.
 * InitJobTransportAction copies its id into each per-node request and into the merged response.
 * The default constructor uses FederateNodes.legacyNodeAttributes as the first node selection.
 */
package io.siren.federate.core.action.job;

import io.siren.federate.core.nodes.FederateNodes;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class InitJobsNodesRequest extends BaseNodesRequest<InitJobsNodesRequest> {

    private String jobId;

    public InitJobsNodesRequest() {
        super(FederateNodes.legacyNodeAttributes);
    }

    /**
     * Reads the id after the parent's fields, matching the order writeTo uses.
     */
    public InitJobsNodesRequest(StreamInput in) throws IOException {
        super(in);
        jobId = in.readString();
    }

    public final InitJobsNodesRequest setJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public final String getJobId() {
        return this.jobId;
    }

    /**
     * Only a missing id is rejected; the id's content is not checked.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (jobId == null) {
            validationException =
                    ValidateActions.addValidationError("Job id is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
    }
}
