/*
 * Carries field capabilities keyed by index and then by field, and can rebuild an Elasticsearch
 * FieldCapabilitiesResponse from them. asFieldCapabilitiesResponse writes the data at the 7.17
 * transport version into a byte buffer and reads it back through a constructor obtained by
 * reflection. getIndexResponse builds that response and reads its private indexResponses list by
 * reflection. writeTo and the stream constructor use their own shorter layout: indices, then the
 * nested map.
 */
package io.siren.federate.connector.action;

import io.siren.federate.core.codec.ReflectionUtil;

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

public class MergedFieldCapsResponse extends ActionResponse {

    private final String[] indices;
    private final Map<String, Map<String, FieldCapability>> fieldCapsByIndex;
    /**
     * Looked up once when the class loads and reused for every rebuild.
     */
    private static final Constructor<FieldCapabilitiesResponse> responseConstructor
            = ReflectionUtil.getDeclaredConstructor(FieldCapabilitiesResponse.class, StreamInput.class);


    public MergedFieldCapsResponse(StreamInput in) throws IOException {
        super(in);
        indices = in.readStringArray();
        // Reads the layout writeTo writes: the index names, then for each index name a map of
        // field name to FieldCapability.
        fieldCapsByIndex = in.readMap(StreamInput::readString, MergedFieldCapsResponse::readCapabilities);
    }

    public MergedFieldCapsResponse(String[] indices, Map<String, Map<String, FieldCapability>> responseMap) {
        this.indices = indices;
        this.fieldCapsByIndex = responseMap;
    }

    /**
     * Write order must match what the reflected FieldCapabilitiesResponse constructor reads at the
     * 7.17 transport version: indices, the per-index map, then two lists. Any other order makes the
     * read fail or misparse.
     */
    public FieldCapabilitiesResponse asFieldCapabilitiesResponse() throws IOException {
        BytesStreamOutput out = new BytesStreamOutput();
        // Pinned so that what is written here and what the reflected constructor reads agree,
        // whatever version the node itself runs.
        out.setTransportVersion(TransportVersions.V_7_17_0);
        out.writeStringArray(indices);

        out.writeMap(fieldCapsByIndex, StreamOutput::writeString,
                (o, v) -> writeCapabilities(o, v));

        // One index response for each index of the map, then an empty list of failures.
        out.writeCollection(fieldCapsByIndex.entrySet(), (o, entry) -> new FieldCapabilitiesIndexResponse(entry.getKey(), null,
                Maps.transformValues(entry.getValue(), FieldCapability::toIndexFieldCapabilities), true).writeTo(o));
        out.writeCollection(Collections.emptyList());

        out.flush();
        StreamInput in = out.bytes().streamInput();
        // The input must carry the same version as the output, or the constructor would read the
        // bytes with a different layout.
        in.setTransportVersion(out.getTransportVersion());
        return ReflectionUtil.newInstance(responseConstructor, new Object[]{in});
    }

    /**
     * Builds a complete response on every call and returns the index response at the given
     * position, which follows the map's iteration order rather than the indices array. The
     * reflective access runs inside a privileged block after the special permission check,
     * reflection and IO errors become an ElasticsearchException, and an out-of-range position
     * throws from List.get.
     */
    public FieldCapabilitiesIndexResponse getIndexResponse(int index) {
        SpecialPermission.check();
        return AccessController.doPrivileged((PrivilegedAction<FieldCapabilitiesIndexResponse>) () -> {
            try {
                FieldCapabilitiesResponse response = asFieldCapabilitiesResponse();
                Field getIndexResponses = FieldCapabilitiesResponse.class.getDeclaredField("indexResponses");
                getIndexResponses.setAccessible(true);
                List <FieldCapabilitiesIndexResponse> indexResponses = (List<FieldCapabilitiesIndexResponse>) getIndexResponses.get(response);
                return indexResponses.get(index);
            } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
                throw new ElasticsearchException("Could not retrieve field capabilities for virtual index at {}.", e, index);
            }
        });
    }



    /**
     * Per-index layout: a map of field name to FieldCapability, each entry written with
     * FieldCapability.writeTo.
     */
    private static void writeCapabilities(StreamOutput out, Map<String, FieldCapability> capabilitiesMap) throws IOException {
        out.writeMap(capabilitiesMap, StreamOutput::writeString, (localOut, fieldCaps) ->
                fieldCaps.writeTo(localOut));
    }

    private static Map<String, FieldCapability> readCapabilities(StreamInput input) throws IOException {
        return input.readMap(StreamInput::readString, FieldCapability::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Same order the stream constructor reads: the indices, then the nested map.
        out.writeStringArray(indices);
        out.writeMap(fieldCapsByIndex, StreamOutput::writeString, (o, v) -> writeCapabilities(o, v));
    }
}
