/*
 * Extends the config-document get response with the id of the job started by an ingestion run. The
 * job id travels over the transport stream after the superclass fields and appears in the XContent
 * body next to them.
 */
package io.siren.federate.connector.action.ingestion.run;

import java.io.IOException;
import java.util.Objects;

import io.siren.federate.connector.action.configdocument.ConfigDocumentGetResponse;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class RunIngestionResponse extends ConfigDocumentGetResponse implements ToXContentObject {

  private final String jobId;

  public RunIngestionResponse(StreamInput in) throws IOException {
    super(in);
    // jobId is read after the superclass fields, the same order writeTo writes them, so the two
    // methods must change together.
    this.jobId = in.readString();
  }

  public RunIngestionResponse(final String id, final boolean found, final String jobId) {
    super(id, found);
    this.jobId = jobId;
  }

  public String getJobId() {
    return jobId;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeString(jobId);
  }

  @Override
  protected void innerToXContent(XContentBuilder builder) throws IOException {
    super.innerToXContent(builder);
    // jobId is written inside the same object, after the fields the superclass writes.
    builder.field("jobId", jobId);
  }

  @Override
  public final boolean equals(final Object other) {
    if (!(other instanceof RunIngestionResponse)) {
      return false;
    }

    final RunIngestionResponse o = (RunIngestionResponse) other;
    // Equality covers the id, the found flag and the job id, the same three values hashed below.
    return Objects.equals(getId(), o.getId()) && Objects.equals(getJobId(), o.getJobId()) && Objects.equals(isFound(), o.isFound());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getId(), isFound(), getJobId());
  }
}
