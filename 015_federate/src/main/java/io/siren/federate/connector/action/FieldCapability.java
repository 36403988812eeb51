/*
 * Holds one field's name, type and three flags, and carries them on the transport stream in the
 * layout used for field capabilities. fromResponseMap copies an index-to-field map of
 * FieldCapabilities into the same nested shape of FieldCapability. The stream constructor and
 * writeTo mirror each other, so an instance written with writeTo reads back with the stream
 * constructor.
 */
package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class FieldCapability {

    private final String name;
    private final String type;
    private final boolean metadataField;
    private final boolean searchable;
    private final boolean aggregatable;

    public FieldCapability(String name, String type, boolean isMetadataField, boolean searchable, boolean aggregatable) {
        this.name = name;
        this.type = type;
        this.metadataField = isMetadataField;
        this.searchable = searchable;
        this.aggregatable = aggregatable;
    }

    private FieldCapability(FieldCapabilities fieldCapabilities) {
        this.name = fieldCapabilities.getName();
        this.type = fieldCapabilities.getType();
        this.metadataField = fieldCapabilities.isMetadataField();
        this.searchable = fieldCapabilities.isSearchable();
        this.aggregatable = fieldCapabilities.isAggregatable();
    }

    public String getType() {
        return type;
    }

    /**
     * Reads in the order writeTo writes: name, type, then the metadata, searchable and
     * aggregatable flags.
     */
    public FieldCapability(StreamInput in) throws IOException {
        this.name = in.readString();
        this.type = in.readString();
        this.metadataField = in.readBoolean();
        this.searchable = in.readBoolean();
        this.aggregatable = in.readBoolean();

        // indices, non-searchable indices and non-aggregatable indices are read and discarded
        in.readOptionalStringArray();
        in.readOptionalStringArray();
        in.readOptionalStringArray();

        // The trailing vint is read and dropped as well; without consuming it, the next entry in
        // the stream would start one value early.
        in.readVInt();
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(name);
        out.writeString(type);
        out.writeBoolean(metadataField);
        out.writeBoolean(searchable);
        out.writeBoolean(aggregatable);

        // The three arrays are written as absent and the count as zero, so each written capability
        // carries only the five values above, and the stream constructor skips these four.
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeVInt(0);
    }

    /**
     * Outer keys are index names and inner keys are field names; e.g. {"logs": {"ts": caps}}
     * becomes {"logs": {"ts": FieldCapability(caps)}}. The result is a new mutable HashMap, and
     * the input is only read.
     */
    public static Map<String, Map<String, FieldCapability>> fromResponseMap(Map<String, Map<String, FieldCapabilities>> fieldCapMap) {
        final Map<String, Map<String, FieldCapability>> map = new HashMap<>();
        fieldCapMap.forEach((index, fieldMap) -> {
            Map<String, FieldCapability> indexMap = map.computeIfAbsent(index, k -> new HashMap<>());
            fieldMap.forEach((field, capabilities) -> indexMap.put(field, new FieldCapability(capabilities)));
        });

        return map;
    }
}
