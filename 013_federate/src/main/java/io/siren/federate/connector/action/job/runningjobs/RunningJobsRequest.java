/*
 * Cluster-level request to list the running jobs of one job type on the nodes chosen by
 * CoreConstants.NODE_SELECTOR. A caller builds it from a type id, and validate rejects it when no
 * type is set. TransportGetRunningJobsAction copies the type into a RunningJobsNodeRequest for
 * each node.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobType;
import io.siren.federate.core.constants.CoreConstants;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class RunningJobsRequest extends BaseNodesRequest<RunningJobsRequest> {
    private JobType jobType;

    public RunningJobsRequest() {
        super(CoreConstants.NODE_SELECTOR);
    }

    public RunningJobsRequest(final String typeId) {
        super(CoreConstants.NODE_SELECTOR);
        // A null id gives a null type, which validate then reports as "[type] is missing."; a
        // non-null id is resolved through JobType.fromId.
        this.jobType = typeId == null ? null : JobType.fromId(typeId);
    }

    public RunningJobsRequest(final StreamInput in) throws IOException {
        super(in);
        // Reads the optional type id written by writeTo, after the base fields that super reads.
        this.jobType = JobType.fromId(in.readOptionalString());
    }

    public JobType getJobType() {
        return jobType;
    }

    public RunningJobsRequest setJobType(final JobType jobType) {
        this.jobType = jobType;
        return this;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;

        // The type is the only field checked. Returning null means the request is valid.
        if (jobType == null) {
            validationException = ValidateActions.addValidationError("[type] is missing.", validationException);
        }

        return validationException;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof RunningJobsRequest)) {
            return false;
        }
        final RunningJobsRequest o = (RunningJobsRequest) other;
        // Equality looks only at the job type, not at the node selection held by the base request.
        return Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType());
    }

}
