/*
 * Serves as the base for plan signatures: it keeps the projected column names sorted and compares
 * signatures by writeable name and columns. Subclasses add their own fields to equality, hashing
 * and the stream form.
 */
package io.siren.federate.core.planner.sql.logical;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Naively assume that a plan with the same output (i.e. ordered set of projected columns) equals another plan
 */
public abstract class PlanSignature implements NamedWriteable, ToXContentFragment {
    private final String[] columns;

    public PlanSignature(String[] columns) {
        // The array is copied, then sorted, so the caller's array is left untouched and column
        // order does not count: columns b, a and columns a, b give equal signatures.
        this.columns = Arrays.copyOf(columns, columns.length);
        Arrays.sort(this.columns);
    }

    public PlanSignature(StreamInput in) throws IOException {
        // The stream holds the array as it was written, already sorted, so no sort is done here.
        this.columns = in.readStringArray();
    }

    public String[] getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (! (other instanceof PlanSignature)) return false;

        final PlanSignature that = (PlanSignature) other;
        // Comparing writeable names keeps signatures of different subclasses apart even when their
        // columns are the same.
        return Objects.equals(getWriteableName(), that.getWriteableName()) &&
                Arrays.equals(this.columns, that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getWriteableName(), Arrays.hashCode(columns));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(columns);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.array("columns", columns);
        return builder;
    }

}
