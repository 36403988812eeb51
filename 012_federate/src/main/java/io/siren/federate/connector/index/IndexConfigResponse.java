package io.siren.federate.connector.index;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 *  Response for the index connector action. It contains the id and version of the document indexed.
 */
public class IndexConfigResponse extends ActionResponse implements ToXContentObject {

  private String id;
  private long version;
  /**
   * Stays false for an empty instance until readFrom fills it.
   */
  private boolean created = false;

  /**
   * Used when the transport layer deserializes a reply.
   */
  public IndexConfigResponse() {
  }

  public IndexConfigResponse(String id, long version, boolean created) {
      this.id = id;
      this.version = version;
      this.created = created;
  }

  /**
   * @return the Id of the document indexed.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return the version of the document indexed
   */
  public long getVersion() {
      return version;
  }

  /**
   * @return true if the document was created, false otherwise
   */
  public boolean isCreated() {
      return this.created;
  }

  public IndexConfigResponse(StreamInput in) throws IOException {
      readFrom(in);
  }

  public void readFrom(StreamInput in) throws IOException {
      id = in.readString();
      // Variable-length encoding sized for non-negative versions. readFrom and writeTo must use
      // the same encoding and field order.
      version = in.readVLong();
      created = in.readBoolean();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
      out.writeString(id);
      out.writeVLong(version);
      out.writeBoolean(created);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
      builder.startObject();
      builder.field("_id", id);
      builder.field("_version", version);
      builder.field("created", created);
      builder.endObject();
      return builder;
  }

}
