/*
 * Describes one column: its label, the storage width that readers and writers use, and the SQL
 * type it came from. It serializes as a string followed by two variable-length ints holding enum
 * ordinals, and it compares and hashes by all three fields.
 */
package io.siren.federate.core.vector.read;

import java.io.IOException;
import java.util.Objects;

import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class VectorMetadata implements Writeable {
    public final String label;
    public final DataType dataType;
    public final SqlTypeName sqlType;

    /**
     * Reads fields in the order writeTo writes them. The ints are ordinals, so both sides need the
     * same enum order, and an unknown ordinal throws ArrayIndexOutOfBoundsException.
     */
    public VectorMetadata(StreamInput in) throws IOException {
        label = in.readString();
        dataType = DataType.copyValues()[in.readVInt()];
        sqlType = SqlTypeName.values()[in.readVInt()];
    }

    /**
     * When no SQL type is given, ANY is recorded.
     */
    public VectorMetadata(String label, DataType dataType) {
        this.label = label;
        this.dataType = dataType;
        this.sqlType = SqlTypeName.ANY;
    }

    public VectorMetadata(String label, DataType dataType, SqlTypeName sqlType) {
        this.label = label;
        this.dataType = dataType;
        this.sqlType = sqlType;
    }

    /**
     * Bytes per value: 8, 4 or 2.
     */
    public int getWidth() {
        switch (dataType) {
            case LONG:
                return Long.BYTES;
            case INTEGER:
                return Integer.BYTES;
            case SHORT:
                return Short.BYTES;
            default:
                throw new IllegalArgumentException("Unknown vector datatype: " + dataType.name());
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(label);
        out.writeVInt(dataType.ordinal());
        out.writeVInt(sqlType.ordinal());
    }

    /**
     * Declaration order is part of the wire format, because ordinals are written.
     */
    public enum DataType {
        LONG,
        INTEGER,
        SHORT;

        public static DataType[] copyValues() {
            return DataType.values().clone();
        }

        /**
         * Needs the exact, case-sensitive constant name; any other name throws
         * IllegalArgumentException.
         */
        public static DataType fromName(String name) {
            return Enum.valueOf(DataType.class, name);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so a subclass instance never equals a VectorMetadata.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VectorMetadata other = (VectorMetadata) obj;
        return Objects.equals(this.label, other.label)
                && Objects.equals(this.dataType, other.dataType)
                && Objects.equals(this.sqlType, other.sqlType);
    }

    @Override
    public int hashCode() {
        // Mixes in the class name, which stays consistent with the exact class check in equals.
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(label, dataType, sqlType);
        return hashcode;
    }

    @Override
    public String toString() {
        // Produces text such as price:LONG:DOUBLE.
        return String.format("%s:%s:%s", label, dataType, sqlType);
    }
}
