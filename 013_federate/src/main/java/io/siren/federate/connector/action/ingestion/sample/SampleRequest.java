/*
 * Carries a sample request: the inherited datasource id and query, plus a row limit and a maximum
 * text size. The two limits come from the parsed source body, from the setters, or from the
 * transport stream, and validate rejects either one when it is zero or negative. The stream
 * constructor and writeTo must keep the same field order so that a request survives transport
 * between nodes.
 */
package io.siren.federate.connector.action.ingestion.sample;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentType;

public class SampleRequest extends ConfigDatasourceRequest {

  private int rowLimit;
  private int maxTextSize;

  public SampleRequest() { }

  public SampleRequest(final String id, final BytesReference source, final XContentType xContentType) {
    super(id, source, xContentType);
  }

  public SampleRequest(final StreamInput in) throws IOException {
    super(in);
    // Reads after the parent's fields and in the same order writeTo uses; swapping the two ints
    // would silently exchange the limits.
    this.rowLimit = in.readInt();
    this.maxTextSize = in.readInt();
  }

  @Override
  protected void parseQuery(final Map<String, Object> sourceMap) {
    super.parseQuery(sourceMap);
    // The parent's parsing runs first so the inherited fields are set before these; absent keys
    // fall back to 10 rows and a text size of 100.
    this.rowLimit = PropertyConverter.asInt(sourceMap.getOrDefault("row_limit", 10));
    this.maxTextSize = PropertyConverter.asInt(sourceMap.getOrDefault("max_text_size", 100));
  }

  public int getRowLimit() {
    return rowLimit;
  }

  public int getMaxTextSize() {
    return maxTextSize;
  }

  public void setRowLimit(final int rowLimit) {
    this.rowLimit = rowLimit;
  }

  public void setMaxTextSize(final int maxTextSize) {
    this.maxTextSize = maxTextSize;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeInt(rowLimit);
    out.writeInt(maxTextSize);
  }

  @Override
  public ActionRequestValidationException validate() {
    // Appends to any errors the parent found rather than replacing them, so a request with both
    // limits at 0 reports two messages on top of those.
    ActionRequestValidationException exception = super.validate();
    if (rowLimit <= 0) {
      exception = ValidateActions.addValidationError("[row_limit] must be greater than zero.", exception);
    }
    if (maxTextSize <= 0) {
      exception = ValidateActions.addValidationError("[max_text_size] must be greater than zero.", exception);
    }
    return exception;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof SampleRequest)) {
      return false;
    }
    SampleRequest other = (SampleRequest) o;
    return Objects.equals(getId(), other.getId()) &&
        Objects.equals(getMaxTextSize(), other.getMaxTextSize()) &&
        Objects.equals(getRowLimit(), other.getRowLimit()) &&
        Objects.equals(getQuery(), other.getQuery());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getId(), getMaxTextSize(), getRowLimit(), getQuery());
  }
}
