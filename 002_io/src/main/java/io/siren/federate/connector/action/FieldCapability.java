package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.IndexFieldCapabilities;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Incapsulates field {@code name}, {@code type} and capabilities of a single index.
 */
public class FieldCapability {

    private final String name;
    private final String type;
    private final boolean searchable;
    private final boolean aggregatable;

    public FieldCapability(String name, String type, boolean searchable, boolean aggregatable) {
        this.name = name;
        this.type = type;
        this.searchable = searchable;
        this.aggregatable = aggregatable;
    }

    /**
     * Copies the four values from a core FieldCapabilities entry. Only fromCapabilities uses it,
     * so instances built this way have no index lists to write.
     */
    private FieldCapability(FieldCapabilities fieldCapabilities) {
        this.name = fieldCapabilities.getName();
        this.type = fieldCapabilities.getType();
        this.searchable = fieldCapabilities.isSearchable();
        this.aggregatable = fieldCapabilities.isAggregatable();
    }

    public String getType() {
        return type;
    }

    /**
     * Must read exactly what writeTo writes: name, type, the metadata flag, two flags, three optional
     * string arrays and the meta count. The metadata flag and the trailing values are dropped, but
     * they are still consumed so that the next map entry starts at the right byte.
     */
    public FieldCapability(StreamInput in) throws IOException {
        this.name = in.readString();
        this.type = in.readString();
        in.readBoolean();
        this.searchable = in.readBoolean();
        this.aggregatable = in.readBoolean();
        // TODO: confirm if discarding it is ok, maybe find a way to read the 3 String[] arrays (with null handling)
        in.readOptionalStringArray();
        in.readOptionalStringArray();
        in.readOptionalStringArray();
        in.readVInt();
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(name);
        out.writeString(type);
        // not a metadata field, as in the layout of the host's FieldCapabilities
        out.writeBoolean(false);
        out.writeBoolean(searchable);
        out.writeBoolean(aggregatable);
        // placeholders for the three optional index arrays, then an empty meta map
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeOptionalStringArray(null);
        out.writeVInt(0);
    }

    public IndexFieldCapabilities toIndexFieldCapabilities() {
        return new IndexFieldCapabilities(name, type, false, searchable, aggregatable, false, null, Map.of());
    }

    /**
     * Converts a {@link Map} of index names to a {@link Map} of capabilities based on the FieldCapabilities contained in the
     * {@link Map} provided.
     *
     * @param fieldCapMap The source map of FieldCapabilities.
     * @return The Map of converted capabilities.
     */
    public static Map<String, Map<String, FieldCapability>> fromCapabilities(Map<String, Map<String, FieldCapabilities>> fieldCapMap) {
        // The outer key is kept from the source map and the inner key is the field name. An empty
        // source map gives an empty result.
        Map<String, Map<String, FieldCapability>> map = new HashMap<>();

        fieldCapMap.forEach((index, fieldMap) -> {
            Map<String, FieldCapability> indexMap = map.computeIfAbsent(index, key -> new HashMap<>());
            fieldMap.forEach((field, capabilities) -> {
                FieldCapability previous = indexMap.put(field, new FieldCapability(capabilities));
            });
        });

        return map;
    }

}
