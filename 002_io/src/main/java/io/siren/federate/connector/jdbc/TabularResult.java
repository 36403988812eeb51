/*
 * Holds a table result as column names plus one map per row, renders it as an object with
 * "columns" and "records" fields, and moves it over the transport stream. writeTo and readFrom use
 * the same layout, so a change to one must be mirrored in the other.
 */
package io.siren.federate.connector.jdbc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The tabular result.
 */
public class TabularResult implements ToXContentObject {

    private static final String COLUMNS_FIELD = "columns";

    private static final String RECORDS_FIELD = "records";

    /**
     * Both defaults are shared immutable empty lists, so an instance built with the empty
     * constructor reports no columns and no records until readFrom replaces them.
     */
    private List<String> columns = Collections.EMPTY_LIST;

    private Collection<Map<String, Object>> records = Collections.EMPTY_LIST;

    /**
     * Empty constructor.
     */
    public TabularResult() {
    }

    /**
     * A null argument fails at once with NullPointerException.
     */
    TabularResult(List<String> columnNames, Collection<Map<String, Object>> records) {
        this.columns = Objects.requireNonNull(columnNames);
        this.records = Objects.requireNonNull(records);
    }

    /**
     * Returns the column names.
     * @return the column names.
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * Returns the records.
     * @return the records.
     */
    public Collection<Map<String, Object>> getRecords() {
        return records;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(COLUMNS_FIELD, columns);
        builder.field(RECORDS_FIELD, records);
        builder.endObject();
        return builder;
    }

    /**
     * Reads in the order writeTo writes. For example, two columns "a" and "b" with one row arrive
     * as vint 2, two strings, vint 1, then one generic map. The fields are assigned only after the
     * whole read succeeds, so a failed read leaves the previous values in place.
     */
    @SuppressWarnings("unchecked")
    public void readFrom(StreamInput in) throws IOException {
        List<String> columnNames = new ArrayList<>();
        int columnCount = in.readVInt();
        for (int i = 0; i < columnCount; i++) {
            columnNames.add(in.readString());
        }
        Collection<Map<String, Object>> records = new ArrayList<>();
        int recordCount = in.readVInt();
        for (int i = 0; i < recordCount; i++) {
            records.add(in.readGenericMap());
        }
        this.columns = columnNames;
        this.records = records;
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(columns.size());
        for (String name : columns) {
            out.writeString(name);
        }
        // Rows are written in the collection's iteration order, which is the order readFrom
        // rebuilds them in.
        out.writeVInt(records.size());
        for (Map<String, Object> record : records) {
            out.writeGenericMap(record);
        }
    }
}
