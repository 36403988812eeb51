/*
 * Holds index names with their mappings and settings, and turns them into a GetIndexResponse by
 * writing itself to a byte buffer and reading that back with GetIndexAction's response reader.
 * writeTo therefore has to produce the exact stream layout that reader consumes: indices,
 * mappings, an empty alias section, settings, then further empty sections gated on the stream
 * version.
 */
package io.siren.federate.connector.action;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;

import org.elasticsearch.Version;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexAction;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class IndexInfoResponse extends ActionResponse {

    private final String[] indices;
    private final ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings;
    private final ImmutableOpenMap<String, Settings> settings;

    public IndexInfoResponse(String[] indices, ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings,
                             @Nullable ImmutableOpenMap<String, Settings> settings) {
        this.indices = indices;
        this.mappings = mappings;
        // With no settings given, each index gets Settings.EMPTY; e.g. indices ["a","b"] give {a:
        // EMPTY, b: EMPTY}, so the settings section then has one entry per index name.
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

    /**
     * Round-trips through writeTo; the buffer keeps the version BytesStreamOutput starts with, and
     * that version decides which of the gated trailing sections are written.
     */
    public GetIndexResponse toGetIndexResponse() throws IOException {
        Writeable.Reader<GetIndexResponse> reader = GetIndexAction.INSTANCE.getResponseReader();
        BytesStreamOutput out = new BytesStreamOutput();
        writeTo(out);
        out.flush();
        return reader.read(out.bytes().streamInput());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(indices);

        // mappings
        out.writeVInt(mappings.size());
        // Each index writes its name and its mapping count, then the name and MappingMetadata of
        // each mapping.
        for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetadata>> indexEntry : mappings) {
            out.writeString(indexEntry.key);
            out.writeVInt(indexEntry.value.size());
            for (ObjectObjectCursor<String, MappingMetadata> mappingEntry : indexEntry.value) {
                out.writeString(mappingEntry.key);
                mappingEntry.value.writeTo(out);
            }
        }

        // aliases
        out.writeVInt(0);

        // settings
        out.writeVInt(settings.size());
        for (ObjectObjectCursor<String, Settings> indexEntry : settings) {
            out.writeString(indexEntry.key);
            Settings.writeSettingsToStream(indexEntry.value, out);
        }

        // Streams at or after 6.4.0 get one more zero count, and those at or after 7.8.0 another,
        // so the count of sections written matches the stream's version.
        if (out.getVersion().onOrAfter(Version.V_6_4_0)) {
            out.writeVInt(0);
        }
        if (out.getVersion().onOrAfter(Version.V_7_8_0)) {
            out.writeVInt(0);
        }
    }
}
