/*
 * Answers a run-ingestion call with the base config-document result, the id and found flag, plus
 * the id of the job that was started. The stream constructor reads the base fields and then the
 * job id, in the order writeTo writes them. innerToXContent appends a "jobId" field after the base
 * fields in the JSON body.
 */
package io.siren.federate.connector.action.run;

import io.siren.federate.connector.action.configdocument.ConfigDocumentGetResponse;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class RunIngestionResponse extends ConfigDocumentGetResponse implements ToXContentObject {
    /**
     * Written with writeString, so it must not be null when the response is sent.
     */
    private final String jobId;

    public RunIngestionResponse(final StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
    }

    public RunIngestionResponse(final String ingestionId, final boolean found, final String jobId) {
        super(ingestionId, found);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(this.jobId);
    }

    @Override
    protected void innerToXContent(final XContentBuilder builder) throws IOException {
        super.innerToXContent(builder);

        builder.field("jobId", jobId);
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof RunIngestionResponse)) {
            return false;
        }

        final RunIngestionResponse other = (RunIngestionResponse) o;

        // Equality and the hash cover the id, the found flag and the job id, so two runs of the
        // same ingestion differ by job id alone.
        return Objects.equals(getId(), other.getId()) &&
                Objects.equals(getJobId(), other.getJobId()) &&
                Objects.equals(isFound(),
                        other.isFound());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), isFound(), getJobId());
    }
}
