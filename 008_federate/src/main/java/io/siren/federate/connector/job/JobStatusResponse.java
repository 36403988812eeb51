/*
 * Wraps a job status as a config document under an id and renders it as JSON, with the status
 * fields nested under the job type's id.
 */
package io.siren.federate.connector.job;

import java.io.IOException;

import io.siren.federate.connector.configdocument.ConfigDocument;

import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * High level representation of a {@link JobStatus}.
 *
 */
public class JobStatusResponse extends ConfigDocument<JobStatusResponse, JobStatus> {

  public JobStatusResponse(final String id, final JobStatus jobStatus) {
    super(id, jobStatus);
  }

  /**
   * Returns this very instance rather than a copy.
   */
  @Override
  protected JobStatusResponse copyAsIs() {
    return this;
  }

  @Override
  protected JobStatusResponse create(final String id, final JobStatus properties) {
    return new JobStatusResponse(id, properties);
  }

  /**
   * Produces an object of the form {"<type id>": {status fields}}, opening the object that the
   * status fragment itself leaves out.
   */
  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
    builder.startObject();
    final JobStatus jobStatus = this.getProperties();
    builder.field(jobStatus.getType().getId());
    builder.startObject();
    jobStatus.toXContent(builder, params);
    builder.endObject();
    builder.endObject();
    return builder;
  }

  @Override
  public String toString() {
    // Renders the same JSON that toXContent builds.
    return Strings.toString(this);
  }

}
