/*
 * Turns a map from index to type to MappingMetadata into a GetMappingsResponse. It writes the map
 * in the 7.17 transport layout and parses the bytes with the response's stream constructor,
 * reached by reflection. buildGetMappingsResponse is the way in: it creates the builder, runs the
 * conversion and turns an IOException into an ElasticsearchException.
 */
package io.siren.federate.connector.fieldcaps;

import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Builds a GetMappingsResponse from mappings
 */
public class GetMappingsResponseBuilder extends ActionResponse {

    /**
     * Mappings per index and type. GetMappingsResponse is built by serializing them
     * and reading them back with the response reader of GetMappingsAction.
     */
    private ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings;

    private GetMappingsResponseBuilder(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings) {
        this.mappings = mappings;
    }

    /**
     * Parsed with the stream constructor of GetMappingsResponse, so writeTo must match the layout
     * it reads: the typed layout of streams older than 8.0.
     */
    private GetMappingsResponse toGetMappingsResponse() throws IOException {
        // The constructor is looked up again on every call rather than cached.
        Writeable.Reader<GetMappingsResponse> reader = in -> ReflectionUtil.newInstance(
                ReflectionUtil.findConstructor(GetMappingsResponse.class, StreamInput.class), new Object[] {in});

        BytesStreamOutput out = new BytesStreamOutput();
        // Both streams carry 7.17, so the typed per-index layout is the one written and read.
        out.setTransportVersion(TransportVersions.V_7_17_0);
        writeTo(out);
        out.flush();

        StreamInput in = out.bytes().streamInput();
        in.setTransportVersion(TransportVersions.V_7_17_0);
        return reader.read(in);
    }

    public static GetMappingsResponse buildGetMappingsResponse(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings) {
        try {
            return new GetMappingsResponseBuilder(mappings).toGetMappingsResponse();
        } catch (IOException e) {
            // The cause's message goes into the exception text, and the cause itself is attached.
            throw new ElasticsearchException("Error while building GetMappingsResponse: {}.", e, e.getMessage());
        }
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Layout: the count of indices, then for each index its name and its count of types, then
        // for each type its name and its metadata. Example: {logs: {_doc: m}} writes 1, logs, 1,
        // _doc, then m.
        out.writeVInt(mappings.size());
        for (Map.Entry<String, ImmutableOpenMap<String, MappingMetadata>> indexEntry : mappings.entrySet()) {
            out.writeString(indexEntry.getKey());
            out.writeVInt(indexEntry.getValue().size());
            for (Map.Entry<String, MappingMetadata> typeEntry : indexEntry.getValue().entrySet()) {
                out.writeString(typeEntry.getKey());
                typeEntry.getValue().writeTo(out);
            }
        }
    }
}
