/*
 * Gathers the per-node answers into one cluster response and exposes them, with the requested job
 * type, as a single flat, read-only list of job statuses. collectRunningJobs builds that list in
 * two places: when the transport action creates the response, and when the response is read from a
 * stream, where the base class calls readNodesFrom. Besides the base content, writeTo sends only
 * the type id, so the flat list is rebuilt on the receiving side rather than sent. toXContent
 * renders the type and the flat list, and the job type formats each status.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public final class RunningJobsResponse extends BaseNodesResponse<RunningJobsNodeResponse> implements ToXContentObject {
    private JobType jobType;
    /**
     * Statuses of all node responses in node order, read-only. Both constructors fill it through
     * collectRunningJobs.
     */
    private List<JobStatus> jobStatuses;

    public RunningJobsResponse(final ClusterName clusterName,
                               final List<RunningJobsNodeResponse> nodes,
                               final List<FailedNodeException> failures,
                               final JobType jobType) {
        super(clusterName, nodes, failures);
        this.jobType = jobType;
        collectRunningJobs(nodes);
    }

    public RunningJobsResponse(final StreamInput in) throws IOException {
        super(in);
        // Read after super, which has already read the nodes and failures, matching the order in
        // writeTo.
        this.jobType = JobType.fromId(in.readOptionalString());
    }

    private List<RunningJobsNodeResponse> collectRunningJobs(final List<RunningJobsNodeResponse> nodes) {
        // Example: node A with two jobs and node B with one give a list of three, with A's jobs
        // first. Node responses with a null list are skipped.
        this.jobStatuses = Collections.unmodifiableList(nodes.stream()
                .filter(rsp -> rsp.getRunningJobs() != null)
                .map(RunningJobsNodeResponse::getRunningJobs)
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));
        // Returns the nodes unchanged so that readNodesFrom can hand them to the base class in one
        // expression.
        return nodes;
    }

    public final JobType getJobType() {
        return jobType;
    }

    public final List<JobStatus> getJobs() {
        return this.jobStatuses;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    protected List<RunningJobsNodeResponse> readNodesFrom(final StreamInput in) throws IOException {
        // Called from the base stream constructor before jobType is read, so collectRunningJobs
        // must not rely on jobType.
        return collectRunningJobs(in.readCollectionAsList(RunningJobsNodeResponse::new));
    }

    @Override
    protected void writeNodesTo(final StreamOutput out, final List<RunningJobsNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // Output shape: {"type": id, "jobs": [ {...}, ... ]}, where jobType.statusToXContent fills
        // each job object. jobType must be non-null here.
        builder.startObject().field("type", this.jobType.getId());
        builder.startArray("jobs");
        if (this.jobStatuses != null) {
            for (final JobStatus jobStatus : jobStatuses) {
                builder.startObject();
                jobType.statusToXContent(jobStatus, builder, params);
                builder.endObject();
            }
        }
        builder.endArray();
        return builder.endObject();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof RunningJobsResponse)) {
            return false;
        }
        final RunningJobsResponse o = (RunningJobsResponse) other;
        // Compares only the type and the flattened statuses, not the cluster name, the node
        // identities or the failures.
        return Objects.equals(getJobType(), o.getJobType())
                && Objects.equals(getJobs(), o.getJobs());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType(), getJobs());
    }
}
