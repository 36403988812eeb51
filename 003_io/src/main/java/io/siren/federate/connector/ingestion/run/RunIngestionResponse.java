/*
 * Answers a run-ingestion request with the inherited document fields (id, version, found) plus the
 * id of the job that was started. jobId is added after the superclass data in the stream form, the
 * XContent output, equality and hashing, so readFrom and writeTo must keep that order.
 */
package io.siren.federate.connector.ingestion.run;

import io.siren.federate.connector.action.document.DocumentResponse;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Response for a run request in the connector.
 */
public class RunIngestionResponse extends DocumentResponse implements ToXContentObject {

    /**
     * jobId is null after the no-arg constructor until readFrom runs. It must be non-null when
     * writeTo runs, because writeString has no null marker.
     */
    private String jobId;

    /**
     * This empty instance is filled by readFrom when a response arrives over the transport.
     */
    public RunIngestionResponse() {
    }

    public RunIngestionResponse(String id, Long version, boolean found, String jobId) {
        super(id, version, found);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }


    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        jobId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
    }

    @Override
    protected void buildXContent(XContentBuilder builder) throws IOException {
        super.buildXContent(builder);
        builder.field("jobId", jobId);

    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof RunIngestionResponse)) {
            return false;
        }
        RunIngestionResponse o = (RunIngestionResponse) other;
        // found is compared as a boxed Boolean through Objects.equals, so all four fields must
        // match.
        return Objects.equals(getId(), o.getId())
                && Objects.equals(getVersion(), o.getVersion())
                && Objects.equals(getJobId(), o.getJobId())
                && Objects.equals(isFound(), o.isFound());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getVersion(), isFound(), getJobId());
    }
}
