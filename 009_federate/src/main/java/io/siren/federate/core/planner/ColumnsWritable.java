/*
 * Base for identifiers built from an ordered array of column names. Equality and hash follow the
 * array contents. The array is written to the stream as a string array, and the StreamInput
 * constructor reads it back in the same form. toString returns getIdentifier, so the text form is
 * whatever the DataId implementation gives.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class ColumnsWritable
        implements DataId {

    private final String[] columns;

    public ColumnsWritable(String[] columns) {
        // The array is kept and later returned as given, so changing it afterwards also changes
        // equals and hashCode for this object.
        this.columns = columns;
    }

    public ColumnsWritable(StreamInput in)
            throws IOException {
        columns = in.readStringArray();
    }

    public String[] getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Any ColumnsWritable matches here, so two different subclasses with equal arrays compare
        // equal. Column order matters: [a, b] differs from [b, a].
        if (other == null || !(other instanceof ColumnsWritable)) return false;

        ColumnsWritable that = (ColumnsWritable) other;
        return Arrays.equals(columns, that.columns);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(columns);
    }

    @Override
    public void writeTo(StreamOutput out)
            throws IOException {
        out.writeStringArray(columns);
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
