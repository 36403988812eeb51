/*
 * Carries one node's view of a job back to the node that collects the answers. The id and type are
 * sent along with the status, so each answer can be read and rendered on its own. The status is
 * optional, and when it is present its concrete form is decoded by the job type.
 */
package io.siren.federate.connector.action.job.get;

import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * One node's answer: the status of the job on this node, or null when the node does not know it.
 */
public class GetJobNodeResponse extends BaseNodeResponse {
    private final String jobId;
    private final JobType jobType;
    private final JobStatus jobStatus;

    public GetJobNodeResponse(final DiscoveryNode node, final String jobId, final JobType jobType,
                              @Nullable final JobStatus jobStatus) {
        super(node);
        this.jobId = jobId;
        this.jobType = jobType;
        this.jobStatus = jobStatus;
    }

    public GetJobNodeResponse(final StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
        this.jobType = JobType.fromId(in.readString());
        // The type is read first because it decodes the status.
        this.jobStatus = in.readBoolean() ? jobType.readStatus(in) : null;
    }

    public String getJobId() {
        return jobId;
    }

    public JobType getJobType() {
        return jobType;
    }

    @Nullable
    public JobStatus getJobStatus() {
        return jobStatus;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
        out.writeString(jobType.getId());
        // writeOptionalWriteable writes a presence flag before the status, which matches the
        // readBoolean check in the stream constructor. The status bytes must be in the form that
        // jobType.readStatus expects.
        out.writeOptionalWriteable(jobStatus);
    }
}
