/*
 * Holds a field's name, type and its searchable and aggregatable flags, and moves them across the
 * transport wire. The stream constructor and writeTo use the same order: two strings, two
 * booleans, then three optional string arrays.
 */
package io.siren.federate.connector.action;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Basic capabilities for a field.
 */
public class FieldCapability {
  private String name;
  private String type;
  private boolean searchable;
  private boolean aggregatable;

  public FieldCapability(String name, String type, boolean searchable, boolean aggregatable) {
    this.name = name;
    this.type = type;
    this.searchable = searchable;
    this.aggregatable = aggregatable;
  }

  public String getType() {
    return type;
  }

  /**
   * Must read in exactly the order writeTo writes, since any mismatch shifts every later value in
   * the stream. That includes the three arrays, which are consumed even though they are dropped.
   */
  public FieldCapability(StreamInput in) throws IOException {
    this.name = in.readString();
    this.type = in.readString();
    this.searchable = in.readBoolean();
    this.aggregatable = in.readBoolean();
    // Three optional string arrays of the wire format, not kept
    in.readOptionalStringArray();
    in.readOptionalStringArray();
    in.readOptionalStringArray();
  }

  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(name);
    out.writeString(type);
    out.writeBoolean(searchable);
    out.writeBoolean(aggregatable);
    // Three optional string arrays of the wire format, always absent
    out.writeOptionalStringArray(null);
    out.writeOptionalStringArray(null);
    out.writeOptionalStringArray(null);
  }

}
