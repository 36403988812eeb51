/*
 * Carries the JDBC drivers registered with the local DriverManager, captured when the no-argument
 * constructor runs, each wrapped as a DriverInfo. The stream constructor and writeTo mirror each
 * other so the list can cross the transport layer. Equality and hashing look only at that list.
 */
package io.siren.federate.connector.drivers.action;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.connector.datasource.DriverInfo;

public class ChildDriversResponse extends ActionResponse {

  private final List<DriverInfo> drivers;

  /**
   * Snapshots DriverManager.getDrivers() at construction time, so drivers registered later are not
   * in this response.
   */
  public ChildDriversResponse() {
    Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();
    List<DriverInfo> list = new ArrayList<>();
    // A null enumeration leaves the list empty instead of failing.
    if (driverEnumeration != null) {
      while (driverEnumeration.hasMoreElements()) {
        list.add(new DriverInfo(driverEnumeration.nextElement()));
      }
    }
    // The stored list is an unmodifiable view, so getDrivers callers cannot change it.
    this.drivers = Collections.unmodifiableList(list);
  }

  public List<DriverInfo> getDrivers() {
    return drivers;
  }

  public ChildDriversResponse(StreamInput in) throws IOException {
    super(in);
    drivers = in.readCollectionAsList(DriverInfo::new);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // Writes only the driver collection; the stream constructor reads it back with
    // readCollectionAsList, so the two must change together.
    out.writeCollection(drivers);
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof ChildDriversResponse)) return false;
    ChildDriversResponse o = (ChildDriversResponse) other;
    return Objects.equals(drivers, o.drivers);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(drivers);
  }
}
