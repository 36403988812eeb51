/*
 * Holds an ordered array of column names, writes and reads it on an Elasticsearch stream as a
 * string array, and bases identity on it. Because equals tests only instanceof AbstractColumnsNode
 * and then compares array contents, two instances of different subclasses with the same columns in
 * the same order are equal.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.data.DataId;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class AbstractColumnsNode implements DataId {

    private final String[] columns;

    public AbstractColumnsNode(String[] columns) {
        this.columns = columns;
    }

    /**
     * Reads the array in the same form writeTo writes it, so this constructor and writeTo must
     * change together.
     */
    public AbstractColumnsNode(StreamInput in)
        throws IOException {
        this.columns = in.readStringArray();
    }

    @Override
    public String getIdentifier() {
        // For example, columns {"a", "b"} give "columns=[a, b]".
        return String.format("columns=%s", Arrays.toString(columns));
    }

    /**
     * The list of columns names.
     */
    public String[] getColumns() {
        // Returns the stored array itself, so changing its elements also changes what equals,
        // hashCode and writeTo see.
        return columns;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || !(other instanceof AbstractColumnsNode)) {
            return false;
        }
        AbstractColumnsNode that = (AbstractColumnsNode) other;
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
        return getTypeName();
    }
}
