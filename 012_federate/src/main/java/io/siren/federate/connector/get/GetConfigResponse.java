/*
 * Holds the outcome of a configuration lookup: the id asked for, whether a document was found, and
 * that document, which it both streams between nodes and renders as JSON. The found flag and the
 * document are set together, so writeTo emits the document's properties exactly when readFrom
 * expects to call the subclass's readDocument. The password flag is never streamed; the receiving
 * side takes it from the constructor that built its instance, and it only affects JSON rendering.
 */
package io.siren.federate.connector.get;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import io.siren.federate.connector.config.ConfigDocument;
import io.siren.federate.connector.config.ConfigProperties;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The response of the get configuration action.
 */
public abstract class GetConfigResponse<Document extends ConfigDocument<Document, Properties>, Properties extends ConfigProperties<Properties>> extends ActionResponse implements ToXContentObject {

  private final boolean includePassword;
  private String id;
  private boolean found = false;
  private Long version;
  private Document document;

  protected GetConfigResponse(boolean includePassword) {
    this.includePassword = includePassword;
  }

  /**
   * A null document means the id was not found. Stored documents carry no version, so the version
   * stays null.
   */
  public GetConfigResponse(boolean includePassword, String id, @Nullable Document configDocument) {
    this.includePassword = includePassword;
    this.id = id;
    if (configDocument != null) {
      this.found = true;
      this.document = configDocument;
    }
  }

  public final String getId() {
    return this.id;
  }

  public final Long getVersion() {
    return this.version;
  }

  public final boolean isFound() {
    return found;
  }

  public final Document getDocument() {
    return document;
  }

  /**
   * Provide an instance of the config document implementation from the serialized value.
   */
  protected abstract Document readDocument(String id, Long version, StreamInput in) throws IOException;

  public final void readFrom(StreamInput in) throws IOException {
    id = in.readString();
    // Read order must match writeTo field for field: id, optional version, found flag, then the
    // document.
    version = in.readOptionalLong();
    found = in.readBoolean();
    if (found) {
      // readDocument must consume exactly the bytes that the properties' writeTo produced, or
      // later reads on this stream go out of step.
      document = readDocument(id, version, in);
    }
  }

  @Override
  public final void writeTo(StreamOutput out) throws IOException {
    out.writeString(id);
    // The version may be null, and writeOptionalLong encodes that with a presence marker ahead of
    // the value.
    out.writeOptionalLong(version);
    out.writeBoolean(found);
    if (document != null) {
      document.getProperties().writeTo(out);
    }
  }

  @Override
  public final XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject()
      .field("_id", id)
      .field("_version", version)
      .field("found", found);
    if (document != null) {
      builder.field("_source");
      // The flag is exposed under include_password, and every other parameter lookup falls back to
      // the caller's params, so an include_password supplied by the caller is overridden.
      final Map<String,String> delegateParams = Collections.singletonMap("include_password", Boolean.toString(includePassword));
      final ToXContent.Params recordParams = new ToXContent.DelegatingMapParams(delegateParams, params);
      document.toXContent(builder, recordParams);
    }
    builder.endObject();
    return builder;
  }

}
