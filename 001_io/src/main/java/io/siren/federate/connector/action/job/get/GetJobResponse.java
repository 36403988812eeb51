/*
 * Collects the per-node answers to a job lookup and exposes a single merged status. Node answers
 * are written and read as a list of GetJobNodeResponse through writeNodesTo and readNodesFrom. The
 * request's id and type travel with them as optional strings, so an unset type survives the round
 * trip. toXContent builds the JSON body from these fields and from the merged status that getJob
 * returns.
 */
package io.siren.federate.connector.action.job.get;

import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Merges the node answers for one job: the job is the first status that a node reports, or null
 * when no node knows the job.
 */
public class GetJobResponse extends BaseNodesResponse<GetJobNodeResponse> implements ToXContentObject {
    private final String jobId;
    private final JobType jobType;

    public GetJobResponse(final ClusterName clusterName, final List<GetJobNodeResponse> nodes,
                          final List<FailedNodeException> failures, final String jobId, final JobType jobType) {
        super(clusterName, nodes, failures);
        this.jobId = jobId;
        this.jobType = jobType;
    }

    public GetJobResponse(final StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readOptionalString();
        this.jobType = JobType.fromId(in.readOptionalString());
    }

    public String getJobId() {
        return jobId;
    }

    public JobType getJobType() {
        return jobType;
    }

    /**
     * Node answers are taken in list order, so if two nodes report a status, the first one is kept
     * and the other is ignored. Failed nodes are kept apart from this list, so they never add a
     * status.
     */
    public JobStatus getJob() {
        return getNodes().stream()
                .map(GetJobNodeResponse::getJobStatus)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobId);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    protected List<GetJobNodeResponse> readNodesFrom(final StreamInput in) throws IOException {
        return in.readCollectionAsList(GetJobNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(final StreamOutput out, final List<GetJobNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * {"type": ..., "id": ..., "job": {...}}; "job" is left out when no node knows the job.
     */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        // An unset type still produces the type field, with a null value.
        builder.field("type", jobType == null ? null : jobType.getId());
        builder.field("id", jobId);
        final JobStatus job = getJob();
        if (job != null) {
            builder.startObject("job");
            // The status is rendered by this response's job type, so that type must match the type
            // the nodes used to decode the status.
            jobType.statusToXContent(job, builder, params);
            builder.endObject();
        }
        return builder.endObject();
    }
}
