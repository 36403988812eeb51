/*
 * Describes a row type as two parallel arrays of column names and full type strings, sorted by
 * column name so that the same columns in any order give an equal schema. The arrays come either
 * from a Calcite row type or from a stream. They are the key for equals, hashCode, the namespace
 * string and serialization.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.io.cache.DataId;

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
 * The RowSchema describes a row type.
 *
 * NB : column names are sorted alphabetically.
 * NB : equals and hashCode only uses columnNames and columnTypes.
 */
public abstract class RowSchema implements DataId, ToXContentFragment {
    private final String[] columnNames;
    private final String[] columnTypes;

    public RowSchema(RelDataType rowType) {
        // Both arrays are sorted with the same comparator, which keeps each type at its name's
        // position. For example, fields b INTEGER and a VARCHAR give names [a, b] and the types of
        // a, then b.
        this.columnTypes = rowType.getFieldList()
            .stream()
            .sorted(Comparator.comparing(RelDataTypeField::getName))
            .map(field -> field.getType().getFullTypeString())
            .toArray(String[]::new);
        this.columnNames = rowType.getFieldList()
            .stream()
            .sorted(Comparator.comparing(RelDataTypeField::getName))
            .map(RelDataTypeField::getName)
            .toArray(String[]::new);
    }

    public RowSchema(StreamInput in) throws IOException {
        // Reads names, then types, the same order writeTo uses.
        this.columnNames = in.readStringArray();
        this.columnTypes = in.readStringArray();
    }

    @Override
    public String getNamespace() {
        return String.format("columnNames=%s,columnTypes=%s", Arrays.toString(columnNames),
            Arrays.toString(columnTypes));
    }

    public String[] getColumnNames() {
        // Returns the internal array, so changing its elements changes this schema's equality and
        // hash.
        return columnNames;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Any RowSchema subclass can equal another, since only the two arrays are compared.
        if (other == null || other instanceof RowSchema == false) return false;
        RowSchema that = (RowSchema) other;
        return Arrays.equals(columnNames, that.columnNames) &&
            Arrays.equals(columnTypes, that.columnTypes);
    }

    @Override
    public int hashCode() {
        // Combines the content hashes of both arrays, which matches equals comparing the arrays by
        // content.
        return Objects.hash(Arrays.hashCode(columnNames), Arrays.hashCode(columnTypes));
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(columnNames);
        out.writeStringArray(columnTypes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.value(toString());
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
