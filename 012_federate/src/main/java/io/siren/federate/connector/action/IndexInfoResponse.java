package io.siren.federate.connector.action;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;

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
 * This class mimics the wire protocol of the `GetIndexResponse`
 * class used in ES, so that such a response can be read from the
 * serialized fields of this one.
 */
public class IndexInfoResponse extends ActionResponse  {

  private final String[] indices;
  private final ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings;
  private final ImmutableOpenMap<String, Settings> settings;

  /**
   * This constructor takes the mappings from the GetMappingsResponse.
   * The settings can be null, in which case every index gets empty settings.
   */
  public IndexInfoResponse(String[] indices,
                           GetMappingsResponse mappingsResponse,
                           @Nullable ImmutableOpenMap<String, Settings> settings) {
    // The array is stored as given and written out unchanged.
    this.indices = indices;
    this.mappings = mappingsResponse.getMappings();

    // With no settings, every name in indices gets an empty Settings entry, so the settings map
    // has exactly one entry per index.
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
   * Layout read by GetIndexResponse: indices, mappings per index and type, aliases, settings, then
   * the extra map for 6.4 streams. Each map is prefixed by its size.
   */
  public GetIndexResponse toResponse() throws IOException {
    GetIndexResponse response = GetIndexAction.INSTANCE.newResponse();
    BytesStreamOutput out = new BytesStreamOutput();

    out.writeStringArray(indices);

    out.writeVInt(mappings.size());
    for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> indexEntry : mappings) {
      out.writeString(indexEntry.key);
      out.writeVInt(indexEntry.value.size());
      for (ObjectObjectCursor<String, MappingMetaData> mappingEntry : indexEntry.value) {
        out.writeString(mappingEntry.key);
        mappingEntry.value.writeTo(out);
      }
    }

    // Empty map for aliases
    out.writeVInt(0);

    out.writeVInt(settings.size());
    for (ObjectObjectCursor<String, Settings> indexEntry : settings) {
      out.writeString(indexEntry.key);
      Settings.writeSettingsToStream(indexEntry.value, out);
    }

    // The reader makes the same version check on its stream, so the extra map is written only when
    // it will be read.
    if (out.getVersion().onOrAfter(Version.V_6_4_0)) {
      // Streams from 6.4 on carry one more map, left empty
      out.writeVInt(0);
    }

    out.flush();

    response.readFrom(out.bytes().streamInput());
    return response;
  }
}
