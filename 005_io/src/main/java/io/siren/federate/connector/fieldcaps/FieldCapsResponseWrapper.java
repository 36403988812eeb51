/*
 * Carries per-index field capability maps plus the requested index names, and turns them into a
 * FieldCapabilitiesResponse. Its own stream format is the index array followed by the nested map,
 * shared by writeTo and the reading constructor. To build the response, it writes a byte stream in
 * the 7.17 layout and feeds it to the response's stream constructor, found by reflection.
 * getIndexResponse builds such a response and pulls one entry out of its private index list.
 */
package io.siren.federate.connector.fieldcaps;

import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.util.Maps;

/**
 * Wraps the field capabilities per index in a (de-)serializable form that can be turned into a FieldCapabilitiesResponse
 */
public class FieldCapsResponseWrapper extends ActionResponse {
    private final String[] indices;
    private final Map<String, Map<String, FieldCapabilityInfo>> responseMap;
    /**
     * Looked up once when the class loads and reused by every conversion.
     */
    private static final Constructor<FieldCapabilitiesResponse> FIELD_CAPS_RESPONSE_CONSTRUCTOR = 
                ReflectionUtil.findConstructor(FieldCapabilitiesResponse.class, StreamInput.class);

    public FieldCapsResponseWrapper(StreamInput in) throws IOException {
        super(in);
        this.indices = in.readStringArray();
        // Mirrors writeTo: the string array comes first, then the map from index name to field
        // map, each inner map decoded by readCapabilitiesMap.
        this.responseMap = in.readMap(StreamInput::readString, FieldCapsResponseWrapper::readCapabilitiesMap);
    }

    public FieldCapsResponseWrapper(String[] indices, Map<String, Map<String, FieldCapabilityInfo>> responseMap) {
        this.indices = indices;
        this.responseMap = responseMap;
    }

    /**
     * Writes the layout the FieldCapabilitiesResponse stream constructor reads at the 7.17 transport
     * version: indices, then the per-index field map, then two lists. Reordering these breaks the
     * parse. Every call serializes and parses the whole map again.
     */
    public FieldCapabilitiesResponse toFieldCapabilitiesResponse() throws IOException {
        BytesStreamOutput out = new BytesStreamOutput();
        // Fixes the layout the bytes are written in; the reading stream gets the same version
        // below so the parse matches.
        out.setTransportVersion(TransportVersions.V_7_17_0);

        out.writeStringArray(indices);
        out.writeMap(responseMap, StreamOutput::writeString, (valueOut, capabilitiesMap) ->
            writeCapabilitiesMap(valueOut, capabilitiesMap));

        // One index response for each index of the map, then an empty list of failures.
        out.writeCollection(responseMap.entrySet(), (valueOut, entry) -> new FieldCapabilitiesIndexResponse(entry.getKey(), null,
            Maps.transformValues(entry.getValue(), FieldCapabilityInfo::toIndexFieldCapabilities), true).writeTo(valueOut));
        out.writeCollection(Collections.emptyList());
        out.flush();

        // The bytes just written become the constructor's input, and the copied version makes it
        // read them in the 7.17 layout.
        StreamInput in = out.bytes().streamInput();
        in.setTransportVersion(out.getTransportVersion());
        return ReflectionUtil.newInstance(FIELD_CAPS_RESPONSE_CONSTRUCTOR, new Object[] {in});
    }

    public FieldCapabilitiesIndexResponse getIndexResponse(int index) {
        // Reflection on a private field needs privileges under a security manager, so the caller
        // is checked first and the lookup runs in a privileged block.
        SpecialPermission.check();
        return AccessController.doPrivileged((PrivilegedAction<FieldCapabilitiesIndexResponse>) () -> {
            try {
                FieldCapabilitiesResponse response = toFieldCapabilitiesResponse();
                // indexResponses holds one entry per map entry, in the map's iteration order, so
                // index is a position in that order, not an index name.
                Field getIndexResponses = FieldCapabilitiesResponse.class.getDeclaredField("indexResponses");
                getIndexResponses.setAccessible(true);
                @SuppressWarnings("unchecked") List<FieldCapabilitiesIndexResponse> indexResponses = (List<FieldCapabilitiesIndexResponse>) getIndexResponses.get(response);
                // A position beyond the list size throws IndexOutOfBoundsException, which the
                // catch below does not wrap.
                return indexResponses.get(index);
            } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
                // Reflection and serialization failures are rethrown unchecked, with the requested
                // position in the message.
                throw new ElasticsearchException("Could not retrieve field capabilities for virtual index at {}.", e, index);
            }
        });
    }

    private static void writeCapabilitiesMap(StreamOutput out, Map<String, FieldCapabilityInfo> capabilitiesMap) throws IOException {
        // Inner map format: the field name, then the capability as written by
        // FieldCapabilityInfo.writeTo.
        out.writeMap(capabilitiesMap, StreamOutput::writeString, (valueOut, capability) -> capability.writeTo(valueOut));
    }

    private static Map<String, FieldCapabilityInfo> readCapabilitiesMap(StreamInput in) throws IOException {
        return in.readMap(StreamInput::readString, FieldCapabilityInfo::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(indices);
        out.writeMap(responseMap, StreamOutput::writeString, (valueOut, capabilitiesMap) ->
            writeCapabilitiesMap(valueOut, capabilitiesMap));
    }
}
