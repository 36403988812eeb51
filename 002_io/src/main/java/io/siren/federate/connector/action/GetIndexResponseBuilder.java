/*
 * Builds a GetIndexResponse from a list of index names, the mappings of a GetMappingsResponse and
 * optional per-index settings. It writes them in the stream layout the response reads and then
 * calls readFrom on a new response. The constructor captures the three inputs and fills in empty
 * settings when none are given. buildResponse then serializes the index names, mappings, an empty
 * alias section, settings and a version-dependent trailer, in that order.
 */
package io.siren.federate.connector.action;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;
import java.util.Iterator;

import org.elasticsearch.Version;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexAction;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.Settings;

/**
 * Transforms dictionaries of indices, mapping and settings into a {@link GetIndexResponse} object.
 * <p>
 * It is essentially a builder for the {@link GetIndexResponse} class providing a different initial state (smaller constructor)
 * from the base class and performing the translation to serialized form.
 */
public class GetIndexResponseBuilder extends ActionResponse {

    private final String[] indices;
    private final ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings;
    private final ImmutableOpenMap<String, Settings> settings;

    public GetIndexResponseBuilder(String[] indices, GetMappingsResponse mappingsResponse
            , @Nullable ImmutableOpenMap<String, Settings> settings) {
        this.indices = indices;
        this.mappings = mappingsResponse.getMappings();
        // Without settings, each listed index gets Settings.EMPTY, so the settings section still
        // has one entry per distinct index name; a name listed twice is stored once.
        if (null == settings) {
            ImmutableOpenMap.Builder<String, Settings> builder = ImmutableOpenMap.builder();
            for (String indice : indices) {
                builder.put(indice, Settings.EMPTY);
            }
            this.settings = builder.build();
        } else {
            this.settings = settings;
        }
    }

    public GetIndexResponse buildResponse() throws IOException {
        GetIndexResponse response = GetIndexAction.INSTANCE.newResponse();

        BytesStreamOutput out = new BytesStreamOutput();
        // No base header is written before the index names, so this layout starts directly with
        // the string array.
        out.writeStringArray(indices);

        // Mappings
        out.writeVInt(mappings.size());
        Iterator<ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>>> mappingsIterator = mappings.iterator();
        while (mappingsIterator.hasNext()) {
            ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> indexEntry = mappingsIterator.next();
            out.writeString(indexEntry.key);
            // Each index is followed by the number of its mapping entries, then each entry's key
            // and the MappingMetaData's own serialized form.
            out.writeVInt(indexEntry.value.size());

            for (ObjectObjectCursor<String, MappingMetaData> mappingEntry : indexEntry.value) {
                out.writeString(mappingEntry.key);
                mappingEntry.value.writeTo(out);
            }
        }

        // Aliases
        out.writeVInt(0);

        // Settings
        out.writeVInt(settings.size());
        // Settings are written per index with Settings.writeSettingsToStream, in the iteration
        // order of the settings map.
        Iterator<ObjectObjectCursor<String, Settings>> settingsIterator = settings.iterator();
        while (settingsIterator.hasNext()) {
            ObjectObjectCursor<String, Settings> indexEntry = settingsIterator.next();
            out.writeString(indexEntry.key);
            Settings.writeSettingsToStream(indexEntry.value, out);
        }

        // The extra zero value is written only when the output stream's version is 6.4.0 or later,
        // so the layout matches what readFrom expects for that version.
        if (out.getVersion().onOrAfter(Version.V_6_4_0)) {
            out.writeVInt(0);
        }
        out.flush();

        // readFrom fills the empty response created at the start; any IOException it raises
        // propagates to the caller.
        response.readFrom(out.bytes().streamInput());
        return response;
    }

}
