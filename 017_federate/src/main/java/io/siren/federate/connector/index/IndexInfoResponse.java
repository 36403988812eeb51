package io.siren.federate.connector.index;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

/**
 * Carries index names, mappings and per-index settings, written in the wire layout of a
 * GetIndexResponse so it can be read back as one.
 */
public class IndexInfoResponse extends ActionResponse {

    private final String[] indices;
    private final Map<String, MappingMetadata> mappings;
    private final Map<String, Settings> settings;

    public IndexInfoResponse(final String[] indices, final Map<String, MappingMetadata> mappings,
            @Nullable final Map<String, Settings> settings) {
        this.indices = indices;
        this.mappings = mappings;
        // With no settings given, every index gets Settings.EMPTY, so writeTo still emits one
        // settings entry per index.
        if (settings == null) {
            final Map<String, Settings> builder = new HashMap<>();
            for (final String indice : indices) {
                builder.put(indice, Settings.EMPTY);
            }
            this.settings = builder;
        } else {
            this.settings = settings;
        }
    }

    /**
     * Returns a GetIndexResponse holding what writeTo emits: no aliases, defaults or data streams.
     */
    public GetIndexResponse toGetIndexResponse() throws IOException {
        // The stream constructor of GetIndexResponse is not public in ES 8, so the response is built
        // from the same fields; its constructor sorts the array it is given, hence the copy.
        return new GetIndexResponse(indices.clone(), mappings, null, settings, null, null);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeStringArray(indices);
        MappingMetadata.writeMappingMetadata(out, mappings);
        // Aliases, defaults and data streams are always written as empty; defaults and data
        // streams are present only from the transport versions checked below.
        out.writeVInt(0); // aliases.size()
        out.writeVInt(settings.size());
        for (final Map.Entry<String, Settings> indexEntry : settings.entrySet()) {
            out.writeString(indexEntry.getKey());
            indexEntry.getValue().writeTo(out);
        }

        if (out.getTransportVersion().onOrAfter(TransportVersions.V_7_0_0)) {
            out.writeVInt(0); // defaults.size()
        }

        if (out.getTransportVersion().onOrAfter(TransportVersions.V_7_8_0)) {
            out.writeVInt(0); // dataStreams.size()
        }
    }

}
