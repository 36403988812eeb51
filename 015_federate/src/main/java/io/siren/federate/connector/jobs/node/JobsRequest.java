/*
 * Asks cluster nodes for their running jobs of one job type. The type travels as an optional id
 * string after the base request data. validate rejects a request whose type is unset or could not
 * be resolved.
 */
package io.siren.federate.connector.jobs.node;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class JobsRequest extends BaseNodesRequest<JobsRequest> {
    /** Current job type. */
    private JobType jobType;

    /**
     * Constructs a JobsRequest.
     */
    public JobsRequest() {
        // The selector connector.jdbc:true addresses the nodes whose connector.jdbc attribute is
        // true, instead of naming nodes by id.
        super("connector.jdbc".concat(":true"));
    }

    /**
     * Constructs a JobsRequest.
     *
     * @param typeId The job type id.
     */
    public JobsRequest(final String typeId) {
        super("connector.jdbc".concat(":true"));
        // A null id keeps the type null. Any other id goes through JobType.fromId, and if that
        // gives null, validate later reports [type] is missing.
        this.jobType = typeId == null ? null : JobType.fromId(typeId);
    }

    /**
     * Constructs a JobsRequest from an instance of {@link StreamInput}.
     *
     * @param in A StreamInput.
     * @throws IOException If an IOException occurs.
     */
    public JobsRequest(final StreamInput in) throws IOException {
        super(in);
        jobType = JobType.fromId(in.readOptionalString());
    }

    public JobType getJobType() {
        return jobType;
    }

    public JobsRequest setJobType(JobType type) {
        this.jobType = type;
        return this;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        // A null type is written as an absent optional string; the stream constructor reads it
        // back with readOptionalString.
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (jobType == null) {
            validationException = ValidateActions.addValidationError("[type] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JobsRequest o)) {
            return false;
        }

        return Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType());
    }
}
