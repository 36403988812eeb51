/*
 * Carries the virtual indices, from the master node back to the caller, and renders them as a
 * search-hits body. Both constructors copy the entries into a TreeMap, so writeTo and toXContent
 * both walk them in key order. The StreamInput constructor must read the same layout that writeTo
 * writes.
 */
package io.siren.federate.connector.action.index.search;

import io.siren.federate.connector.virtualindex.VirtualIndex;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The virtual indices, keyed and ordered by name. They are written as search hits:
 * {"hits": {"total": {"value": N}, "hits": [{"_id": ..., "_source": {...}}]}}.
 */
public class IndexSearchResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, VirtualIndex> virtualIndices;

    public IndexSearchResponse(final Map<String, VirtualIndex> virtualIndices) {
        // The TreeMap sorts by name, so keys "b" then "a" are rendered as "a" then "b". Later
        // changes to the given map do not change this response's keys.
        this.virtualIndices = new TreeMap<>(virtualIndices);
    }

    public IndexSearchResponse(final StreamInput in) throws IOException {
        super(in);
        // Keys are read as strings and values through VirtualIndex's StreamInput constructor,
        // matching writeWriteable in writeTo.
        this.virtualIndices = new TreeMap<>(in.readMap(VirtualIndex::new));
    }

    /**
     * Returns the internal map itself, so a caller's changes alter what is later written.
     */
    public Map<String, VirtualIndex> getVirtualIndices() {
        return virtualIndices;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeMap(virtualIndices, StreamOutput::writeWriteable);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.startObject("hits");
        // The total is the entry count; an empty map gives value 0 and an empty hits array.
        builder.startObject("total").field("value", virtualIndices.size()).endObject();
        builder.startArray("hits");
        for (final Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            builder.startObject();
            builder.field("_id", entry.getKey());
            builder.field("_source");
            // The value's toXContent must write one complete value, because the field name has
            // already been written on its own.
            entry.getValue().toXContent(builder, params);
            builder.endObject();
        }
        builder.endArray();
        builder.endObject();
        // Closes the outer object; the line before closes "hits".
        return builder.endObject();
    }
}
