/*
 * Carries field capabilities per index, keyed by index name and then field name, and moves them
 * across the transport layer and into the core FieldCapabilitiesResponse. Instances are read with
 * the StreamInput constructor and written with writeTo, which share one layout; readFrom is not
 * supported. toFieldCapabilitiesResponse writes that layout plus a list of per-index entries and
 * has a new core response read it. getIndexResponse rebuilds that response and picks one index
 * response from it through reflection.
 */
package io.siren.federate.connector.action;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Field Capabilities response for an index. The Capabilities provides access to {@link FieldCapability}s by field and by index.
 *
 */
public class IndexFieldCapabilitiesResponse extends ActionResponse {

    private final String[] indices;
    private final Map<String, Map<String, FieldCapability>> indexCapabilities;

    /**
     * Reads the base header, then the index names, then the map whose values are each decoded by
     * readCapabilitiesMap, in the order writeTo writes them.
     */
    public IndexFieldCapabilitiesResponse(StreamInput in) throws IOException {
        super(in);
        indices = in.readStringArray();
        indexCapabilities = in.readMap(StreamInput::readString, IndexFieldCapabilitiesResponse::readCapabilitiesMap);
    }

    public IndexFieldCapabilitiesResponse(String[] indices, Map<String, Map<String, FieldCapability>> responseMap) {
        this.indices = indices;
        this.indexCapabilities = responseMap;
    }

    /**
     * Builds a core FieldCapabilitiesResponse by writing bytes in the layout its readFrom consumes
     * and reading them back. After the per-index map comes the list of index responses: one for each
     * index of the map, its name and then its field capabilities.
     */
    public FieldCapabilitiesResponse toFieldCapabilitiesResponse() throws IOException {
        FieldCapabilitiesResponse response = FieldCapabilitiesAction.INSTANCE.newResponse();

        BytesStreamOutput out = new BytesStreamOutput();
        super.writeTo(out);
        out.writeStringArray(indices);
        out.writeMap(indexCapabilities, (valueOut, key) -> { valueOut.writeString((String)key); }
            , (valueOut, capabilities) -> {writeCapabilitiesMap(valueOut, (Map<String, FieldCapability>)capabilities);});
        // For example, a map holding logs and metrics writes 2 here, then logs and its field map,
        // then metrics and its field map, in the map's iteration order.
        out.writeVInt(indexCapabilities.size());
        for (Map.Entry<String, Map<String, FieldCapability>> entry : indexCapabilities.entrySet()) {
            out.writeString(entry.getKey());
            writeCapabilitiesMap(out, entry.getValue());
        }
        out.flush();

        response.readFrom(out.bytes().streamInput());

        return response;
    }

    public FieldCapabilitiesIndexResponse getIndexResponse(int index) {
        SpecialPermission.check();

        // The lookup runs in a privileged block because it makes a private field accessible;
        // SpecialPermission.check above requires the caller to hold that permission first.
        return AccessController.doPrivileged((PrivilegedAction<FieldCapabilitiesIndexResponse>) () -> {
            try {
                FieldCapabilitiesResponse response = toFieldCapabilitiesResponse();

                // The core response keeps its per-index entries in a private field named
                // indexResponses, so the list is read reflectively, and the whole response is
                // rebuilt on each call.
                Field indexResponsesField = FieldCapabilitiesResponse.class.getDeclaredField("indexResponses");
                indexResponsesField.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<FieldCapabilitiesIndexResponse> indexResponses = (List<FieldCapabilitiesIndexResponse>) indexResponsesField.get(response);

                // Positions follow the order the entries were written; an index outside the list
                // throws IndexOutOfBoundsException, which is not wrapped.
                return indexResponses.get(index);
            } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
                throw new ElasticsearchException(
                        "Could not retrieve field capabilities for virtual index at {}.", e, index);
            }
        });
    }

    private static void writeCapabilitiesMap(StreamOutput out, Map<String, FieldCapability> capabilitiesMap) throws IOException {
        out.writeMap(capabilitiesMap, (valueOut, key) -> { valueOut.writeString(key); }, (valueOut, cap) -> {cap.writeTo(valueOut);});
    }

    private static Map<String, FieldCapability> readCapabilitiesMap(StreamInput in) throws IOException {
        // Each value is decoded by the FieldCapability stream constructor, which consumes every
        // byte its writeTo emits.
        return in.readMap(StreamInput::readString, FieldCapability::new);
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        throw new UnsupportedOperationException("usage of Streamable is to be replaced by Writeable");
   }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(indices);
        out.writeMap(indexCapabilities, (valueOut, key) -> valueOut.writeString((String)key)
                    , (valueOut, capabilities) -> writeCapabilitiesMap(valueOut, (Map<String, FieldCapability>)capabilities));
    }

}
