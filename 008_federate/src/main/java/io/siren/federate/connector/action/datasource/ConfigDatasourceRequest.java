/*
 * A document-get request for a data source that also carries a query string, taken from the
 * "query" key of a request body or from a transport stream. The body is parsed into a map only
 * when it is non-empty. validate() adds a missing-query error to the parent's checks, and equality
 * uses only the id and the query.
 */
package io.siren.federate.connector.action.datasource;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class ConfigDatasourceRequest extends ConfigDocumentGetRequest {

  private String query;

  public ConfigDatasourceRequest() {
    // Default ctor
  }

  public ConfigDatasourceRequest(String id, BytesReference source, XContentType xContentType) {
    super(id);

    // An empty body skips parsing, leaving query null so validate() rejects it; the true argument
    // parses the body into an order-preserving map.
    if (source.length() > 0) {
      Map<String, Object> sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
      parseQuery(sourceMap);
    }
  }
  public ConfigDatasourceRequest(StreamInput in) throws IOException {
    super(in);
    // Uses readString, not an optional read, to pair with writeString in writeTo; the two must
    // stay matched.
    this.query = in.readString();
  }

  protected void parseQuery(Map<String, Object> sourceMap) {
    // A body without a "query" key leaves query null, so validate() reports it as missing. Values
    // that are not strings are stored as their toString form.
    this.query = Objects.toString(sourceMap.get("query"), null);
  }

  public ConfigDatasourceRequest setQuery(String query) {
    this.query = query;
    return this;
  }

  public String getQuery() {
    return this.query;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeString(query);
  }

  @Override
  public ActionRequestValidationException validate() {
    ActionRequestValidationException validationException = super.validate();

    if (this.query == null) {
      // Appended to any errors from the parent's validate, so one exception can report several
      // problems.
      validationException = ValidateActions.addValidationError("[query] is missing.", validationException);
    }

    return validationException;
  }


  @Override
  public boolean equals(Object other) {
    if (! (other instanceof ConfigDatasourceRequest)) {
      return false;
    }
    ConfigDatasourceRequest o = (ConfigDatasourceRequest) other;
    // Parent fields other than the id take no part in equality or the hash.
    return Objects.equals(getId(), o.getId())
      && Objects.equals(getQuery(), o.getQuery());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getQuery());
  }
}
