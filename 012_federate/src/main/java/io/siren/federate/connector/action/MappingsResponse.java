package io.siren.federate.connector.action;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;

/**
 * Mimics the wire protocol of GetMappingsResponse, so that response can be read from the fields of
 * this one.
 */
public class MappingsResponse extends ActionResponse {

  private ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings;

  public MappingsResponse(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings) {
    this.mappings = mappings;
  }

  public GetMappingsResponse toResponse() throws IOException {
    GetMappingsResponse response = GetMappingsAction.INSTANCE.newResponse();
    BytesStreamOutput out = new BytesStreamOutput();
    // The superclass header comes first because the response reads it before the mappings.
    super.writeTo(out);

    // Index count, then for each index its name, type count and each type's name and mapping.
    out.writeVInt(mappings.size());
    for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> indexEntry : mappings) {
      out.writeString(indexEntry.key);
      out.writeVInt(indexEntry.value.size());
      for (ObjectObjectCursor<String, MappingMetaData> typeEntry : indexEntry.value) {
        out.writeString(typeEntry.key);
        typeEntry.value.writeTo(out);
      }
    }

    out.flush();
    response.readFrom(out.bytes().streamInput());
    return response;
  }
}
