/*
 * Describes one resource of a datasource by its name, its column names in the order they were
 * added and an optional primary-key column, and carries these between nodes. Unlike the name, the
 * column list and the key can still change after construction.
 */
package io.siren.federate.connector.action.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Nullable;

/**
 * The columns of a datasource resource and the column of its single-column primary key, if any.
 */
public class ResourceMetadata implements Writeable {

    private final String name;
    private final List<String> columns;
    private String primaryKey;

    public ResourceMetadata(final String name) {
        this.name = name;
        this.columns = new ArrayList<>();
    }

    public ResourceMetadata(final StreamInput in) throws IOException {
        this.name = in.readString();
        // Copied into an ArrayList so that addColumn still works on an instance read from a
        // stream.
        this.columns = new ArrayList<>(in.readStringCollectionAsList());
        this.primaryKey = in.readOptionalString();
    }

    public String getName() {
        return name;
    }

    public void addColumn(final String column) {
        columns.add(column);
    }

    public List<String> getColumns() {
        // Returns the live list, not a copy, so changes made by the caller change this metadata.
        return columns;
    }

    public void setPrimaryKey(@Nullable final String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Nullable
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(name);
        out.writeStringCollection(columns);
        // The key may be null; the stream constructor reads it back as null.
        out.writeOptionalString(primaryKey);
    }
}
