package io.siren.federate.connector.fieldcaps;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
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
     * Parsed with GetMappingsAction's own response reader, so writeTo must match the layout
     * GetMappingsResponse reads.
     */
    private GetMappingsResponse toGetMappingsResponse() throws IOException {
        Writeable.Reader<GetMappingsResponse> reader = GetMappingsAction.INSTANCE.getResponseReader();

        BytesStreamOutput out = new BytesStreamOutput();
        writeTo(out);
        out.flush();

        return reader.read(out.bytes().streamInput());
    }

    /**
     * An IOException from the round trip is rethrown unchecked with its message.
     */
    public static GetMappingsResponse buildGetMappingsResponse(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings) {
        try {
            return new GetMappingsResponseBuilder(mappings).toGetMappingsResponse();
        } catch (IOException e) {
            throw new ElasticsearchException("Error while building GetMappingsResponse: {}.", e, e.getMessage());
        }
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Layout: number of indices, then per index its name, its type count and each type name
        // with its MappingMetadata. An empty map writes just a 0.
        out.writeVInt(mappings.size());
        for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetadata>> indexEntry : mappings) {
            out.writeString(indexEntry.key);
            out.writeVInt(indexEntry.value.size());
            for (ObjectObjectCursor<String, MappingMetadata> typeEntry : indexEntry.value) {
                out.writeString(typeEntry.key);
                typeEntry.value.writeTo(out);
            }
        }
    }
}
