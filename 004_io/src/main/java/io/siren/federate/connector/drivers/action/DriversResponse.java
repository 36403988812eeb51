/*
 * Combines lists of drivers keyed by string with a string-to-message map of failures, and renders
 * both over the transport stream and as XContent. Both maps are wrapped as unmodifiable at
 * construction. The stream constructor and writeTo must keep the same order: the driver map first,
 * then the failures map.
 */
package io.siren.federate.connector.drivers.action;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.datasource.DriverInfo;

public class DriversResponse extends ActionResponse implements ToXContentObject {

  private static final String NODES_FIELD = "nodes";
  private static final String FAILURES_FIELD = "failures";

  private final Map<String, List<DriverInfo>> datasourceDrivers;
  private final Map<String, String> nodeFailures;

  /**
   * Stores unmodifiable views of the caller's maps, so later changes the caller makes to those
   * maps still show through here.
   */
  public DriversResponse(
      @Nonnull Map<String, List<DriverInfo>> datasourceDriverMap,
      @Nonnull Map<String, String> nodeFailures) {
    this.datasourceDrivers = Collections.unmodifiableMap(datasourceDriverMap);
    this.nodeFailures = Collections.unmodifiableMap(nodeFailures);
  }

  /**
   * Package-private empty response, with no drivers and no failures.
   */
  DriversResponse() {
    this.datasourceDrivers = Collections.emptyMap();
    this.nodeFailures = Collections.emptyMap();
  }

  public DriversResponse(StreamInput in) throws IOException {
    super(in);
    datasourceDrivers = in.readMapOfLists(DriverInfo::new);
    nodeFailures = in.readMap(StreamInput::readString, StreamInput::readString);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // Each map value is written as a collection of DriverInfo, which readMapOfLists in the stream
    // constructor reads back as lists.
    out.writeMap(datasourceDrivers, StreamOutput::writeCollection);
    out.writeMap(nodeFailures, StreamOutput::writeString, StreamOutput::writeString);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.startObject(NODES_FIELD);
    // Output shape is an object with "nodes", holding one object per map key, and "failures". Each
    // DriverInfo.toXContent call writes into the object opened for its key, so an empty list
    // yields an empty object.
    for (Map.Entry<String, List<DriverInfo>> entry : datasourceDrivers.entrySet()) {
      builder.startObject(entry.getKey());
      for (DriverInfo driver : entry.getValue()) {
        driver.toXContent(builder, params);
      }
      builder.endObject();
    }
    builder.endObject();
    // The cast to Object selects the field(String, Object) overload for the failures map.
    builder.field(FAILURES_FIELD, (Object) nodeFailures);
    builder.endObject();
    return builder;
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof DriversResponse)) return false;
    DriversResponse o = (DriversResponse) other;
    return Objects.equals(datasourceDrivers, o.datasourceDrivers)
        && Objects.equals(nodeFailures, o.nodeFailures);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(datasourceDrivers, nodeFailures);
  }
}
