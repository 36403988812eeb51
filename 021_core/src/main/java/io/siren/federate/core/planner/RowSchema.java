package io.siren.federate.core.planner;

import io.siren.federate.core.io.data.DataId;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The schema of the data: the column names and their types, both sorted by column name.
 */
public abstract class RowSchema implements DataId, ToXContentFragment {
    /**
     * The name of the columns, which are stored in a sorted order
     */
    private final String[] columnNames;

    /**
     * The fully qualified type of the columns, which are stored sorted by the column names
     */
    private final String[] columnTypes;

    /**
     * Both arrays are sorted with the same comparator over the same field list, so position i in
     * each refers to the same column. The stable stream sort keeps duplicate names in input order
     * in both arrays. Full type strings include nullability, so INTEGER and INTEGER NOT NULL
     * differ.
     */
    public RowSchema(RelDataType rowType) {
        this.columnTypes = rowType.getFieldList()
                .stream()
                .sorted(Comparator.comparing(RelDataTypeField::getName))
                .map(field -> field.getType().getFullTypeString())
                .toArray(String[]::new);

        this.columnNames = rowType.getFieldList()
                .stream()
                .sorted(Comparator.comparing(RelDataTypeField::getName))
                .map(field -> field.getName())
                .toArray(String[]::new);
    }

    /**
     * Read order (names, then types) must match writeTo.
     */
    public RowSchema(StreamInput in) throws IOException {
        this.columnNames = in.readStringArray();
        this.columnTypes = in.readStringArray();
    }

    @Override
    public String describe() {
        return String.format("columnNames=%s,columnTypes=%s", Arrays.toString(columnNames), Arrays.toString(columnTypes));
    }

    /**
     * Returns the column names, which are stored in a sorted order.
     */
    public String[] getColumnNames() {
        // Returns the internal array itself. Changing its contents changes this schema's equals
        // and hashCode.
        return columnNames;
    }

    /**
     * Returns the column types, where columns are ordered with the same ordering that is used by {@link #getColumnNames()}.
     */
    public String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Any two RowSchema subclasses are equal when both arrays match. The concrete class is not
        // compared.
        if (other == null || other instanceof RowSchema == false) return false;
        RowSchema that = (RowSchema) other;
        return Arrays.equals(this.columnNames, that.columnNames) && Arrays.equals(this.columnTypes, that.columnTypes);
    }

    @Override
    public int hashCode() {
        // Built from the same two arrays as equals, so equal schemas hash alike.
        return Objects.hash(Arrays.hashCode(this.columnNames), Arrays.hashCode(this.columnTypes));
    }

    public void writeTo(StreamOutput out) throws IOException {
        // Write order must stay names, then types, to match the StreamInput constructor.
        out.writeStringArray(columnNames);
        out.writeStringArray(columnTypes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Emitted as a single string value, not an object, so it fits inside whatever object the
        // caller has open.
        return builder.value(this.toString());
    }

    @Override
    public String toString() {
        return toDescriptionString();
    }
}
