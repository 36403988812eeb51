/*
 * Builds a GetIndexResponse for a set of indices by writing the indices, per-type mappings and
 * settings in the 7.17 transport layout. It then parses them with the response's stream
 * constructor, found by reflection. When no settings are given, the constructor fills in empty
 * settings for each index, and toGetIndexResponse drives writeTo and the parse. The section order
 * in writeTo has to match what that stream constructor reads.
 */
package io.siren.federate.connector.fieldcaps;

import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

/**
 * Builds a GetIndexResponse from a set of mappings/settings for a given set of indices
 */
public class GetIndexResponseBuilder extends ActionResponse {

    private final String[] indices;
    private final ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings;
    private final ImmutableOpenMap<String, Settings> settings;

    public GetIndexResponseBuilder(String[] indices,
                                   ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings,
                                   @Nullable ImmutableOpenMap<String, Settings> settings) {
        this.indices = indices;
        this.mappings = mappings;
        // Null settings become one Settings.EMPTY per index, so for indices [a, b] the map is {a:
        // EMPTY, b: EMPTY}. Settings that are given are kept as they are, even if their keys
        // differ from indices.
        if (settings == null) {
            ImmutableOpenMap.Builder<String, Settings> builder = ImmutableOpenMap.builder();
            for (String indice : indices) {
                builder.put(indice, Settings.EMPTY);
            }
            this.settings = builder.build();
        } else {
            this.settings = settings;
        }
    }

    // Serializes this and reads it back with the stream constructor of GetIndexResponse
    public GetIndexResponse toGetIndexResponse() throws IOException {
        // The response is built by the same reader a transport call would use, from the bytes
        // writeTo produces in the typed layout of streams older than 8.0.
        Writeable.Reader<GetIndexResponse> reader = in -> ReflectionUtil.newInstance(
                ReflectionUtil.findConstructor(GetIndexResponse.class, StreamInput.class), new Object[] {in});

        // Output and input carry the same version, so the version-dependent sections written at
        // the end are the ones the reader expects.
        BytesStreamOutput out = new BytesStreamOutput();
        out.setTransportVersion(TransportVersions.V_7_17_0);
        writeTo(out);
        out.flush();

        StreamInput in = out.bytes().streamInput();
        in.setTransportVersion(TransportVersions.V_7_17_0);
        return reader.read(in);
    }

    public void writeTo(final StreamOutput out) throws IOException {
        out.writeStringArray(indices);

        // mappings
        out.writeVInt(mappings.size());
        // For each index: its name, its count of types, then for each type its name and its
        // MappingMetadata.
        for (Map.Entry<String, ImmutableOpenMap<String, MappingMetadata>> indexEntry : mappings.entrySet()) {
            out.writeString(indexEntry.getKey());
            out.writeVInt(indexEntry.getValue().size());
            for (Map.Entry<String, MappingMetadata> mappingEntry : indexEntry.getValue().entrySet()) {
                out.writeString(mappingEntry.getKey());
                mappingEntry.getValue().writeTo(out);
            }
        }

        // always written empty
        out.writeVInt(0);

        // settings
        out.writeVInt(settings.size());
        // Settings keyed by index name, each written with its own serializer.
        for (Map.Entry<String, Settings> indexEntry : settings.entrySet()) {
            out.writeString(indexEntry.getKey());
            indexEntry.getValue().writeTo(out);
        }
        // further sections are written empty, depending on the stream version
        if (out.getTransportVersion().onOrAfter(TransportVersions.V_7_0_0)) {
            // At 7.17, the version set in toGetIndexResponse, both checks pass, so two zero counts
            // follow the settings.
            out.writeVInt(0);
        }
        if (out.getTransportVersion().onOrAfter(TransportVersions.V_7_8_0)) {
            out.writeVInt(0);
        }
    }
}
