/*
 * Extends the shared config search request with an optional status flag, which asks the transport
 * action to attach job information to the hits. The flag comes from the REST parameter, a setter,
 * or the stream. Searches that are not detailed trim large sub fields from the returned source.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

public class IngestionSearchRequest extends ConfigSearchRequest<IngestionSearchRequest> {

  public static final String STATUS_PARAM = "status";
  /**
   * Each pattern has the form *.name, e.g. *.mapping, so the field is dropped under whatever
   * parent object it sits in.
   */
  private static final String[] EXCLUDED_FIELDS = new String[]{ excludePattern("mapping"),
      excludePattern("pipeline"),
      excludePattern("transforms"),
      excludePattern("removed_fields")
  };

  private Boolean status;

  private static String excludePattern(final String field) {
    return "*." + field;
  }

  public IngestionSearchRequest() {
  }

  public IngestionSearchRequest(final RestRequest request) {
    super(request);
    // Boolean.parseBoolean yields false for a missing parameter or any value other than true (case
    // ignored), so status is never null after this constructor.
    this.setStatus(Boolean.parseBoolean(request.param(STATUS_PARAM)));
  }

  public IngestionSearchRequest(final StreamInput in) throws IOException {
    super(in);
    this.status = in.readOptionalBoolean();
  }

  public IngestionSearchRequest setStatus(Boolean status) {
    this.status = status;
    return this;
  }

  public boolean isStatus() {
    // Null counts as false, and both equals and hashCode go through this method, so a null status
    // and a false status compare equal.
    return status != null && status;
  }

  @Override
  protected IngestionSearchRequest self() {
    return this;
  }

  @Override
  protected FetchSourceContext fetchSourceContext() {
    if (isDetailed()) {
      return FetchSourceContext.FETCH_SOURCE;
    }
    // Exclude the mapping, pipeline, transforms and removed fields from results
    return FetchSourceContext.of(true, null, EXCLUDED_FIELDS);
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeOptionalBoolean(status);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IngestionSearchRequest)) {
      return false;
    }
    IngestionSearchRequest other = (IngestionSearchRequest) o;
    return super.equals(other) &&
        Objects.equals(isStatus(), other.isStatus());
  }

  @Override
  public String toString() {
    return "From: " + getFrom() +
        " - Size: " + getSize() +
        " - Sort field: " + getSortField() +
        " - Sort type: " + getSortType() +
        " - is detailed: " + isDetailed() +
        " - has status:" + isStatus();
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), isStatus());
  }
}
