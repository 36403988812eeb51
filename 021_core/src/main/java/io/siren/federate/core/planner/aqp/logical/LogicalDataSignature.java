/*
 * Base value type that describes a logical data set by its column names and its writeable name,
 * and is used for equality, hashing, wire transfer and JSON output. The constructor copies and
 * sorts the columns, so two signatures with the same columns in any order compare equal.
 * Subclasses add their own fields and extend equals, hashCode, writeTo and toXContent.
 */
package io.siren.federate.core.planner.aqp.logical;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class LogicalDataSignature implements NamedWriteable, ToXContentFragment {

    private final String[] columns;

    public LogicalDataSignature(String[] columns) {
        super();
        // Copying leaves the caller's array in its original order. A null array throws
        // NullPointerException here.
        this.columns = Arrays.copyOf(columns, columns.length);
        Arrays.sort(this.columns);
    }

    public LogicalDataSignature(final StreamInput in) throws IOException {
        // Not sorted again, because the writer sends the array that the other constructor already
        // sorted.
        columns = in.readStringArray();
    }

    public String[] getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (other == null || !(other instanceof LogicalDataSignature)) {
            return false;
        }

        final LogicalDataSignature that = (LogicalDataSignature) other;

        // Comparing writeable names keeps apart signatures of different subclasses that have equal
        // columns.
        return Objects.equals(getWriteableName(), that.getWriteableName()) &&
            Arrays.equals(this.columns, that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getWriteableName(), Arrays.hashCode(columns));
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(columns);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.array("columns", columns);
        return builder;
    }
}
