package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Mimics the wire protocol of GetMappingsResponse, so that response can be read from the fields of
 * this one.
 */
public class MappingsResponse extends ActionResponse {

  private ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings;

  public MappingsResponse(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> mappings) {
    this.mappings = mappings;
  }

  public GetMappingsResponse toResponse() throws IOException {
    // An index holds at most one mapping type, so each index maps to its type's mapping, or to the
    // empty mapping when it has none.
    Map<String, MappingMetadata> indexMappings = new HashMap<>();
    for (Map.Entry<String, ImmutableOpenMap<String, MappingMetadata>> indexEntry : mappings.entrySet()) {
      Iterator<MappingMetadata> typeMappings = indexEntry.getValue().values().iterator();
      indexMappings.put(indexEntry.getKey(), typeMappings.hasNext() ? typeMappings.next() : MappingMetadata.EMPTY_MAPPINGS);
    }
    return new GetMappingsResponse(indexMappings);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // The GetMappingsResponse layout, so the receiver reads it as that response.
    toResponse().writeTo(out);
  }
}
