/*
 * Holds one node's answer: the job type that was asked for and the statuses of that node's running
 * jobs of that type. The transport action builds it on each node from JobService and streams it
 * back. RunningJobsResponse then flattens the lists of all nodes into one. On the wire the type id
 * comes before the statuses, because the reader needs the type to decode each status.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public final class RunningJobsNodeResponse extends BaseNodeResponse {
    private JobType jobType;
    private List<JobStatus> runningJobs = new ArrayList<>();

    public RunningJobsNodeResponse(final DiscoveryNode node,
                                   final JobType jobType,
                                   @Nullable final List<JobStatus> runningJobs) {
        super(node);
        this.jobType = jobType;
        // A null list leaves the own list empty. Otherwise the elements are added to the own list,
        // so later changes to the caller's list do not show here.
        if (runningJobs != null) {
            this.runningJobs.addAll(runningJobs);
        }
    }

    public RunningJobsNodeResponse(final StreamInput in) throws IOException {
        super(in);
        // Unlike the requests, the type id is required here. It is read first because
        // jobType.readStatus decodes every element of the list that follows.
        jobType = JobType.fromId(in.readString());
        runningJobs = in.readCollectionAsList(jobType::readStatus);
    }

    public final JobType getJobType() {
        return jobType;
    }

    public final List<JobStatus> getRunningJobs() {
        return runningJobs;
    }

    @Override
    public final void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        // jobType must be non-null here, since getId is called on it.
        out.writeString(jobType.getId());
        out.writeCollection(runningJobs);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof RunningJobsNodeResponse)) {
            return false;
        }
        final RunningJobsNodeResponse o = (RunningJobsNodeResponse) other;
        // Two answers with the same jobs but from different nodes are not equal.
        return Objects.equals(getJobType(), o.getJobType())
                && Objects.equals(getRunningJobs(), o.getRunningJobs())
                && Objects.equals(getNode(), o.getNode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType(), getRunningJobs(), getNode());
    }
}
