/*
 * Gathers the per-node answers to a running-jobs request for one job type and flattens them into
 * one cluster-wide list. On construction, and again when nodes are read from a stream,
 * collectRunningJobs concatenates each node's running jobs into an unmodifiable list. The merged
 * list itself is never serialized; only the job type id is written after the base node data.
 * toXContent renders the type and the merged list, and the job type formats each status.
 */
package io.siren.federate.connector.jobs.node;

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

public final class JobsNodesResponse extends BaseNodesResponse<NodeJobsResponse> implements ToXContentObject {
    /** Current job type. */
    private JobType jobType;
    /** Current running jobs. */
    private List<JobStatus> runningJobs;

    /**
     * Constructs a JobsNodesResponse.
     *
     * @param clusterName The cluster name.
     * @param nodes The nodes.
     * @param failures The failed nodes.
     * @param type The type of the jobs.
     */
    public JobsNodesResponse(final ClusterName clusterName, final List<NodeJobsResponse> nodes, final List<FailedNodeException> failures,
                             final JobType type) {
        // The base constructor stores the nodes and failures; collectRunningJobs then runs over
        // the same node list.
        super(clusterName, nodes, failures);
        this.jobType = type;
        collectRunningJobs(nodes);
    }

    /**
     * Constructs a JobsNodesResponse from an instance of {@link StreamInput}.
     *
     * @param in A StreamInput.
     * @throws IOException If an IOException occurs.
     */
    public JobsNodesResponse(final StreamInput in) throws IOException {
        super(in);
        // The base class read calls readNodesFrom, so runningJobs is rebuilt from the decoded
        // nodes before this line runs. The job type id follows the node data on the stream, which
        // matches the order in writeTo.
        jobType = JobType.fromId(in.readOptionalString());
    }

    /**
     * Collects the current running jobs.
     * @param nodes The nodes.
     * @return The nodes as provided upon input.
     */
    private List<NodeJobsResponse> collectRunningJobs(final List<NodeJobsResponse> nodes) {
        // Nodes whose list is null are skipped. For example, node A with [j1, j2] and node B with
        // [j3] give [j1, j2, j3], in node order. Returning the input lets readNodesFrom pass the
        // same list on to the base class.
        runningJobs = Collections.unmodifiableList(nodes.stream()
                                .filter(rsp -> rsp.getRunningJobs() != null)
                                .map(NodeJobsResponse::getRunningJobs)
                                .flatMap(Collection::stream)
                                .collect(Collectors.toList()));
        return nodes;
    }

    public final JobType getJobType() {
        return jobType;
    }

    public final List<JobStatus> getRunningJobs() {
        return runningJobs;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    protected List<NodeJobsResponse> readNodesFrom(final StreamInput in) throws IOException {
        return collectRunningJobs(in.readCollectionAsList(NodeJobsResponse::new));
    }

    @Override
    protected void writeNodesTo(final StreamOutput out, List<NodeJobsResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject()
               .field("type", jobType.getId());
        builder.startArray("jobs");
        // When the list was never collected, this leaves an empty jobs array instead of failing.
        if (runningJobs != null) {
            for (JobStatus jobStatus : runningJobs) {
                builder.startObject();
                jobType.statusToXContent(jobStatus, builder, params);
                builder.endObject();
            }
        }
        builder.endArray();
        return builder.endObject();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JobsNodesResponse o)) {
            return false;
        }

        // Equality ignores nodes and failures and compares only the job type and the merged list.
        // Two responses that split the same jobs, in the same order, differently across nodes are
        // therefore equal.
        return Objects.equals(getJobType(),     o.getJobType()) &&
               Objects.equals(getRunningJobs(), o.getRunningJobs());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType(), getRunningJobs());
    }
}
