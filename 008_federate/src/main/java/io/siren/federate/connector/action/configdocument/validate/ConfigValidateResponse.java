/*
 * Adds a validity flag to a document-get response built from an id and a found flag. The flag is
 * written after the parent's fields, read back at the same point, and rendered as a "valid" field
 * after the parent's content.
 */
package io.siren.federate.connector.action.configdocument.validate;

import java.io.IOException;

import io.siren.federate.connector.action.configdocument.ConfigDocumentGetResponse;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class ConfigValidateResponse extends ConfigDocumentGetResponse implements ToXContentObject {

  private final boolean valid;

  public ConfigValidateResponse(StreamInput in) throws IOException {
    super(in);
    // Read after super(in) because writeTo writes it after super.writeTo; moving either breaks the
    // stream.
    valid = in.readBoolean();
  }

  public ConfigValidateResponse(String id, boolean found, boolean valid) {
    super(id, found);
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeBoolean(valid);
  }

  @Override
  protected void innerToXContent(XContentBuilder builder) throws IOException {
    super.innerToXContent(builder);
    builder.field("valid", valid);
  }
}
