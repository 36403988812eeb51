package io.siren.federate.connector.jobs.node;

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

/**
 * One node's answer to a jobs query: the job type asked for and the running jobs of that type on
 * this node.
 */
public final class NodeJobsResponse extends BaseNodeResponse {
    /** Current job type. */
    private JobType jobType;
    /** Current running jobs. */
    private List<JobStatus> runningJobs = new ArrayList<>();

    /**
     * Constructs a NodeJobsResponse.
     *
     * @param node The node.
     * @param type The type of the jobs.
     * @param runningJobs The running jobs.
     */
    public NodeJobsResponse(final DiscoveryNode node, final JobType type, final @Nullable List<JobStatus> runningJobs) {
        super(node);
        this.jobType = type;
        // A null list gives an empty list. Copying keeps the caller's list and this one
        // independent.
        if (runningJobs != null) {
            this.runningJobs.addAll(runningJobs);
        }
    }

    /**
     * Constructs a NodeJobsResponse from an instance of {@link StreamInput}.
     *
     * @param in A StreamInput.
     * @throws IOException If an IOException occurs.
     */
    public NodeJobsResponse(final StreamInput in) throws IOException {
        super(in);
        // The type must be read before the list because its readStatus decodes each entry. writeTo
        // writes them in the same order.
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
        out.writeString(jobType.getId());
        out.writeCollection(runningJobs);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NodeJobsResponse o)) {
            return false;
        }

        // The node is part of equality, so the same jobs reported by two nodes are not equal.
        return Objects.equals(getJobType(),     o.getJobType()) &&
               Objects.equals(getRunningJobs(), o.getRunningJobs()) &&
               Objects.equals(getNode(),        o.getNode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType(), getRunningJobs(), getNode());
    }
}
