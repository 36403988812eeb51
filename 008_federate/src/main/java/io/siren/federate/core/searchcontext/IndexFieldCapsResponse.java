/*
 * Carries field capabilities for a set of indices, keyed by field name and then type, over the
 * transport stream. writeTo and the stream constructor use the same order: the index array, then
 * the nested map, whose leaves each FieldCapabilitiesConverter writes and reads itself.
 * toFieldCapabilitiesResponse reuses this encoding, writing it to bytes and handing them to the
 * FieldCapabilitiesResponse stream constructor.
 */
package io.siren.federate.core.searchcontext;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import io.siren.federate.connector.fieldcaps.FieldCapabilitiesConverter;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Response holding the field capabilities per field and type, which can be converted into a
 * {@link FieldCapabilitiesResponse}.
 */
@Deprecated(since = "30.0")
public class IndexFieldCapsResponse extends ActionResponse {
    private final String[] indices;
    // Map<fieldname(String), Map<type(String), FieldCapabilities>>
    private final Map<String, Map<String, FieldCapabilitiesConverter>> capabilities;

    public IndexFieldCapsResponse(StreamInput in) throws IOException {
        super(in);
        this.indices = in.readStringArray();
        this.capabilities = in.readMap(StreamInput::readString, IndexFieldCapsResponse::readCapabilities);
    }

    public IndexFieldCapsResponse(String[] indices, final Map<String, Map<String, FieldCapabilitiesConverter>> responseMap) {
        this.indices = indices;
        this.capabilities = responseMap;
    }

    /**
     * Builds the target response by serializing rather than by calling a constructor, so the bytes
     * written here must match, field for field, what the FieldCapabilitiesResponse stream
     * constructor reads.
     */
    public FieldCapabilitiesResponse toFieldCapabilitiesResponse() throws IOException {
        final BytesStreamOutput out = new BytesStreamOutput();
        out.writeStringArray(indices);
        out.writeMap(capabilities, StreamOutput::writeString,
                                          (valueOut, value) -> writeCapabilities(valueOut, value));
        // Four empty collections follow the field map, filling the sections the stream constructor
        // reads after it.
        out.writeCollection(Collections.emptyList());

        out.writeCollection(Collections.emptyList());
        out.writeCollection(Collections.emptyList());

        out.writeCollection(Collections.emptyList());
        out.flush();
        return new FieldCapabilitiesResponse(out.bytes().streamInput());
    }

    private static void writeCapabilities(StreamOutput out, Map<String, FieldCapabilitiesConverter> capabilitiesMap) throws IOException {
        out.writeMap(capabilitiesMap, StreamOutput::writeString, (valueOut1, cap) -> cap.writeTo(valueOut1));
    }

    /**
     * Inverse of writeCapabilities: reads a map keyed by type name and rebuilds each value from
     * the stream.
     */
    private static Map<String, FieldCapabilitiesConverter> readCapabilities(StreamInput in) throws IOException {
        return in.readMap(StreamInput::readString, FieldCapabilitiesConverter::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(indices);
        out.writeMap(capabilities, StreamOutput::writeString, (valueOut, value) -> writeCapabilities(valueOut, value));
    }
}
