/*
 * Holds the name, type and three flags of one field's capabilities and carries them across the
 * transport stream. The stream format writes five values, then three absent string arrays and a
 * zero count. The reading constructor consumes the same slots and discards the tail, so both sides
 * must stay in step. fromFieldCapabilities copies a per-index map of FieldCapabilities into these
 * objects, and toIndexFieldCapabilities turns one back into a per-index capability entry.
 */
package io.siren.federate.connector.fieldcaps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.IndexFieldCapabilities;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A (de-)serializable copy of FieldCapabilities that we can access for building FieldCapabilitiesResponse
 */
public class FieldCapabilityInfo {

    private final String fieldName;
    private final String fieldType;
    private final boolean metadataField;
    private final boolean searchable;
    private final boolean aggregatable;

    public FieldCapabilityInfo(String name, String type, boolean isMetadataField, boolean searchable, boolean aggregatable) {
        this.fieldName = name;
        this.fieldType = type;
        this.metadataField = isMetadataField;
        this.searchable = searchable;
        this.aggregatable = aggregatable;
    }

    private FieldCapabilityInfo(FieldCapabilities fieldCapabilities) {
        this.fieldName = fieldCapabilities.getName();
        this.fieldType = fieldCapabilities.getType();
        this.metadataField = fieldCapabilities.isMetadataField();
        this.searchable = fieldCapabilities.isSearchable();
        this.aggregatable = fieldCapabilities.isAggregatable();
    }

    public String getType() {
        return fieldType;
    }

    /**
     * Reads in exactly the order writeTo writes, with the five kept values first, so a change to
     * either method must be mirrored in the other.
     */
    public FieldCapabilityInfo(StreamInput in) throws IOException {
        this.fieldName = in.readString();
        this.fieldType = in.readString();
        this.metadataField = in.readBoolean();
        this.searchable = in.readBoolean();
        this.aggregatable = in.readBoolean();
        // the remaining fields are read and discarded

        in.readOptionalStringArray();
        // The three arrays and the count that follow are consumed only to advance the stream past
        // them.
        in.readOptionalStringArray();
        in.readOptionalStringArray();
        in.readVInt();
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(fieldName);
        out.writeString(fieldType);
        out.writeBoolean(metadataField);
        out.writeBoolean(searchable);
        out.writeBoolean(aggregatable);
        // the remaining fields are always written empty
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeVInt(0);
    }

    public IndexFieldCapabilities toIndexFieldCapabilities() {
        // Only the name, the type and the three flags carry over; the remaining constructor
        // arguments are fixed to false, null and an empty map.
        return new IndexFieldCapabilities(fieldName, fieldType, metadataField, searchable, aggregatable, false, null, Map.of());
    }

    // Create copies from a per-index map of field capabilities
    public static Map<String, Map<String, FieldCapabilityInfo>> fromFieldCapabilities(Map<String, Map<String, FieldCapabilities>> fieldCapMap) {
        Map<String, Map<String, FieldCapabilityInfo>> map = new HashMap<>();
        // The result mirrors the input's nesting from index to field. An index with no fields
        // still gets an empty inner map, and an empty input gives an empty map.
        fieldCapMap.forEach((index, fieldMap) -> {
            Map<String, FieldCapabilityInfo> indexMap = map.computeIfAbsent(index, k -> new HashMap<>());
            fieldMap.forEach((field, capabilities) -> {
                indexMap.put(field, new FieldCapabilityInfo(capabilities));
            });
        });
        return map;
    }
}
