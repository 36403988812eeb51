/*
 * Holds a tabular result as an ordered list of column names and a collection of records keyed by
 * column. It renders as an object with columns and records arrays, and crosses the transport layer
 * with a count-prefixed stream layout. readFrom must consume exactly what writeTo produces: a vInt
 * column count, the names, a vInt record count, then one generic map per record. A
 * default-constructed instance holds empty lists, so it renders as two empty arrays until readFrom
 * fills it.
 */
package io.siren.federate.connector.query;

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

public class QueryResult implements ToXContentObject {
    private static final String COLUMNS_FIELD = "columns";
    private static final String RECORDS_FIELD = "records";
    private List<String> columns = Collections.emptyList();
    private Collection<Map<String, Object>> records = Collections.emptyList();

    public QueryResult() {
    }

    /**
     * A null for either argument throws NullPointerException, so the fields are never null.
     */
    QueryResult(List<String> columnNames, Collection<Map<String, Object>> records) {
        this.columns = Objects.requireNonNull(columnNames);
        this.records = Objects.requireNonNull(records);
    }

    public List<String> getColumns() {
        return columns;
    }

    public Collection<Map<String, Object>> getRecords() {
        return records;
    }

    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(COLUMNS_FIELD, columns);
        builder.field(RECORDS_FIELD, records);
        builder.endObject();
        return builder;
    }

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
        // Both fields are replaced only after the whole payload has been read, so a stream failure
        // midway leaves the previous values in place.
        this.columns = columnNames;
        this.records = records;
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(this.columns.size());
        for (String name : this.columns) {
            out.writeString(name);
        }
        out.writeVInt(this.records.size());
        for (Map<String, Object> record : this.records) {
            out.writeGenericMap(record);
        }
    }
}
