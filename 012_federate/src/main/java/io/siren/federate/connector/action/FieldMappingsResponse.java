package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * This class mimics the wire protocol of the `GetFieldMappingsResponse`
 * class used in ES, so that such a response can be read from the
 * serialized fields of this one.
 */
public class FieldMappingsResponse extends ActionResponse {

  private Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings;

  /**
   * This constructor takes the final map of mappings
   * that would normally be set by the `GetFieldMappingsResponse` class.
   */
  public FieldMappingsResponse(Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
    this.mappings = mappings;
  }

  /**
   * Writes in the layout GetFieldMappingsResponse reads: the superclass header, then index, type
   * and field levels, each level prefixed by its size. For one index with one type and two fields
   * the stream is 1, index, 1, type, 2, then two field records.
   */
  public GetFieldMappingsResponse toResponse() throws IOException {
    GetFieldMappingsResponse response = GetFieldMappingsAction.INSTANCE.newResponse();
    BytesStreamOutput out = new BytesStreamOutput();
    super.writeTo(out);
    // index -> type -> field -> mapping
    out.writeVInt(this.mappings.size());
    for (Map.Entry<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexEntry :
      this.mappings.entrySet()) {
      out.writeString(indexEntry.getKey());
      out.writeVInt(indexEntry.getValue().size());
      for (Map.Entry<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeEntry :
        indexEntry.getValue().entrySet()) {
        out.writeString(typeEntry.getKey());
        out.writeVInt(typeEntry.getValue().size());
        for (Map.Entry<String, GetFieldMappingsResponse.FieldMappingMetaData>  fieldEntry :
          typeEntry.getValue().entrySet() ) {
          out.writeString(fieldEntry.getKey());
          GetFieldMappingsResponse.FieldMappingMetaData fieldMapping = fieldEntry.getValue();
          // Each field record is its full name followed by its mapping source rendered as JSON
          // bytes.
          out.writeString(fieldMapping.fullName());
          XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
          mappingBuilder.map(fieldMapping.sourceAsMap());
          BytesReference source = BytesReference.bytes(mappingBuilder);
          out.writeBytesReference(source);
        }
      }
    }

    // Flush before reading the bytes back, or the response may see a truncated stream.
    out.flush();
    response.readFrom(out.bytes().streamInput());
    return response;
  }
}
