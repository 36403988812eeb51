/*
 * Describes a column by its name and one of three backend data types. It gives the byte width of
 * that type and writes both fields to, and reads them from, Elasticsearch streams. Equality and
 * hashing depend on class, name and type.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Vector metadata, at minimum contains column name and data type
 *
 */
public class VectorMetadata implements Writeable {
  public String name;

  public VectorMetadata() {
  }

  public VectorMetadata(StreamInput in) throws IOException {
    readFrom(in);
  }

  public enum VectorDataType {
    LONG, INTEGER, SHORT;

    public static VectorDataType[] copyValues() {
      return values().clone();
    }

    public static VectorDataType fromName(String name) {
      return Enum.valueOf(VectorDataType.class, name);
    }
  }

  public VectorDataType dataType;

  public VectorMetadata(String label, VectorDataType dataType) {
    this.name = label;
    this.dataType = dataType;
  }

  public int getByteWidth() {
    switch (dataType) {

    case LONG:
      return 8;
    case INTEGER:
      return 4;
    case SHORT:
      return 2;
    default:
      throw new IllegalArgumentException("Unknown vector datatype: " + dataType.name());
    }
  }

  public void readFrom(StreamInput in) throws IOException {
    name = in.readString();
    // The type is sent as its ordinal, so both ends must agree on the enum order LONG, INTEGER,
    // SHORT. For example, ordinal 1 reads back as INTEGER, and an ordinal outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    dataType = VectorDataType.copyValues()[in.readVInt()];
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(name);
    // The write order, name and then ordinal, must match the read order in readFrom.
    out.writeVInt(dataType.ordinal());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    VectorMetadata other = (VectorMetadata) obj;
    if (!name.equals(other.name) || !dataType.equals(other.dataType)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Seeding with the class name keeps the hash consistent with equals, which also rejects
    // objects of a different class.
    int hashcode = getClass().getName().hashCode();
    hashcode = 31 * hashcode + Objects.hash(name, dataType);
    return hashcode;
  }

  @Override
  public String toString() {
    return String.format("%s:%s",name, dataType);
  }
}
