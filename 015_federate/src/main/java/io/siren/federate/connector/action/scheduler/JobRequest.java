/*
 * Base for scheduler job requests that must run on the master node, carrying a job id, an optional
 * version and a job type. The stream constructor and writeTo are a matched pair, so subclasses add
 * their own fields after calling super on both sides, in the same order. validate rejects a
 * request with no id or no type before it is sent.
 */
package io.siren.federate.connector.action.scheduler;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * The self-referencing type parameter lets inherited MasterNodeRequest setters return the concrete
 * subclass.
 */
public abstract class JobRequest<Request extends MasterNodeRequest<Request>> extends MasterNodeRequest<Request> {

    private String jobId;
    private Long jobVersion;
    private JobType jobType;

    protected JobRequest() {
    }

    public JobRequest(String jobId, @Nullable Long jobVersion, JobType jobType) {
        this.jobId = jobId;
        this.jobVersion = jobVersion;
        this.jobType = jobType;
    }

    /**
     * Reads fields in exactly the order writeTo writes them; jobType travels as its string id and
     * is turned back into a type via JobType.fromId.
     */
    protected JobRequest(StreamInput in) throws IOException {
        super(in);
        jobId = in.readString();
        jobVersion = in.readOptionalLong();
        jobType = JobType.fromId(in.readString());
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobVersion(Long jobVersion) {
        this.jobVersion = jobVersion;
    }

    public Long getJobVersion() {
        return jobVersion;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public JobType getJobType() {
        return jobType;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
        out.writeOptionalLong(jobVersion);
        out.writeString(jobType.getId());
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate into one exception, so a request missing both id and type reports both
        // messages; null means the request is valid.
        ActionRequestValidationException validationException = null;
        if (jobId == null) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        if (jobType == null) {
            validationException = ValidateActions.addValidationError("[jobType] is missing.", validationException);
        }
        return validationException;
    }
}
