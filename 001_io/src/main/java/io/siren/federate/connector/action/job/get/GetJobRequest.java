/*
 * Holds the job id and type for the nodes action, with the target nodes chosen by the selector in
 * CoreConstants. Either field may be null here, so the stream form uses optional strings. validate
 * reports each missing field, so a request that lacks both gets two errors.
 */
package io.siren.federate.connector.action.job.get;

import io.siren.federate.connector.job.JobType;
import io.siren.federate.core.constants.CoreConstants;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Asks the nodes that run jobs for one job, identified by its id and type.
 */
public class GetJobRequest extends BaseNodesRequest<GetJobRequest> {
    private final String jobId;
    private final JobType jobType;

    /**
     * An unknown type id leaves the type unset, and validate then rejects the request.
     */
    public GetJobRequest(final String jobId, final String typeId) {
        super(CoreConstants.NODE_SELECTOR);
        this.jobId = jobId;
        this.jobType = JobType.fromId(typeId);
    }

    public GetJobRequest(final StreamInput in) throws IOException {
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

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobId);
        // The null check matches the optional read, so an unset type can be written to the stream.
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate: addValidationError creates the exception on the first error and
        // appends later errors to it. A null result means the request passed.
        ActionRequestValidationException validationException = null;
        if (jobId == null) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        if (jobType == null) {
            validationException = ValidateActions.addValidationError("[type] is missing.", validationException);
        }
        return validationException;
    }
}
