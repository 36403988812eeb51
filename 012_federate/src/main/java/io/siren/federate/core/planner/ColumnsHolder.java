/*
 * Holds an ordered array of column names and makes it the value identity of each subclass.
 * Equality and hash come from the array's contents, and the identifier and toString render it as
 * "columns=[a, b]". The stream constructor reads the same string array that writeTo writes.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.data.DataId;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class ColumnsHolder implements DataId {

  private final String[] columns;

  public ColumnsHolder(final String[] columns) {
    // The array is kept by reference and getColumns hands out that same array, so changing its
    // elements changes equals and hashCode.
    this.columns = columns;
  }

  public ColumnsHolder(final StreamInput in) throws IOException {
    this.columns = in.readStringArray();
  }

  public String[] getColumns() {
    return this.columns;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    // Any ColumnsHolder subclass can match, so two different subclasses holding the same columns
    // are equal.
    if (other == null || !(other instanceof ColumnsHolder)) {
      return false;
    }

    final ColumnsHolder that = (ColumnsHolder) other;
    return Arrays.equals(this.columns, that.columns);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.columns);
  }

  @Override
  public String getIdentifier() {
    return String.format("columns=%s", Arrays.toString(columns));
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeStringArray(this.columns);
  }
  
  @Override
  public String toString() {
    return getIdentifier();
  }
}
