/*
 * Carries the datasource id plus optional catalog and schema filters for a metadata lookup. It can
 * be built locally or read back from the transport stream. The stream constructor must read the
 * fields in the same order that writeTo writes them: id, then catalog, then schema.
 */
package io.siren.federate.connector.metadata;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class DatasourceMetadataRequest extends ActionRequest {

  private String id = null;

  private String catalog = null;

  private String schema = null;

  /**
   * Leaves id null; the builder fills it through setId, and validate reports it if it is never
   * set.
   */
  public DatasourceMetadataRequest() {}

  /**
   * Constructor.
   *
   * @param id the datasource id, must not be null
   * @param catalog the catalog, optional
   * @param schema the schema, optional
   */
  public DatasourceMetadataRequest(final String id, @Nullable final String catalog,
      @Nullable final String schema) {
    super();
    // A null id throws a NullPointerException here, although setId and the empty constructor still
    // let id be null.
    this.id = Objects.requireNonNull(id);
    this.catalog = catalog;
    this.schema = schema;
  }

  /**
   * Constructor. Read request from stream input.
   *
   * @param in the stream input
   *
   * @throws IOException in case of I/O errors
   */
  public DatasourceMetadataRequest(StreamInput in) throws IOException {
    super(in);
    this.id = in.readString();
    // Optional strings carry a presence flag, so a null catalog or schema survives the round trip.
    this.catalog = in.readOptionalString();
    this.schema = in.readOptionalString();
  }

  public String getId() {
    return id;
  }

  public DatasourceMetadataRequest setId(final String id) {
    this.id = id;
    return this;
  }

  public String getCatalog() {
    return catalog;
  }

  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeString(id);
    out.writeOptionalString(catalog);
    out.writeOptionalString(schema);
  }

  @Override
  public ActionRequestValidationException validate() {
    ActionRequestValidationException validationException = null;

    // This is the only check; catalog and schema may stay null.
    if (this.id == null) {
      validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
    }

    return validationException;
  }
}
