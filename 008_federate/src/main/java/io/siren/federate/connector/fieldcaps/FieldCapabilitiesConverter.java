/*
 * Wraps Elasticsearch FieldCapabilities in a Writeable so that maps of them can be streamed.
 * writeTo delegates to FieldCapabilities itself, and the stream constructor reads the same values
 * back in order. convert rewraps a whole field-to-type map in one pass.
 */
package io.siren.federate.connector.fieldcaps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.index.mapper.TimeSeriesParams;

/**
 * The capabilities of one field for one type, read and written in the form a
 * {@link org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse} reads them from a stream.
 */
public class FieldCapabilitiesConverter implements Writeable {

    /**
     * The wrapped capabilities. writeTo streams them unchanged.
     */
    private final FieldCapabilities capabilities;

    public FieldCapabilitiesConverter(FieldCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public FieldCapabilitiesConverter(StreamInput in) throws IOException {
        // The read order must match what FieldCapabilities writes: two strings, four booleans, an
        // optional metric type enum, five optional string arrays, then a map of string sets. If
        // one read is out of place, every later read is misaligned.
        this.capabilities = new FieldCapabilities(
            in.readString(),
            in.readString(),
            in.readBoolean(),
            in.readBoolean(),
            in.readBoolean(),
            in.readBoolean(),
            in.readOptionalEnum(TimeSeriesParams.MetricType.class),
            in.readOptionalStringArray(),
            in.readOptionalStringArray(),
            in.readOptionalStringArray(),
            in.readOptionalStringArray(),
            in.readOptionalStringArray(),
            in.readMap(i -> i.readCollectionAsSet(StreamInput::readString))
        );
    }

    /**
     * Wraps the capabilities of a field capabilities response, keyed by field name then type.
     */
    public static Map<String, Map<String, FieldCapabilitiesConverter>> convert(Map<String, Map<String, FieldCapabilities>> response) {
        // Builds new maps instead of wrapping the input. An empty response gives an empty map.
        // Example: {"title": {"text": c1, "keyword": c2}} becomes {"title": {"text": wrap(c1),
        // "keyword": wrap(c2)}}.
        final Map<String, Map<String, FieldCapabilitiesConverter>> converted = new HashMap<>();
        response.forEach((field, types) -> {
            final Map<String, FieldCapabilitiesConverter> byType = new HashMap<>();
            types.forEach((type, caps) -> byType.put(type, new FieldCapabilitiesConverter(caps)));
            converted.put(field, byType);
        });
        return converted;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Delegating keeps the written form identical to what FieldCapabilities writes, which is
        // the form the stream constructor reads back.
        capabilities.writeTo(out);
    }
}
