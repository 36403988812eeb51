/*
 * Builds a GetFieldMappingsResponse from a nested index → type → field map. It does this by
 * writing the map in transport wire format into a byte buffer and then feeding those bytes to the
 * response's own readFrom. create is the only entry point: it wraps the map, runs buildResponse
 * and turns any IOException into an ElasticsearchException. The write order in buildResponse has
 * to match exactly what GetFieldMappingsResponse.readFrom consumes, or the read-back fails or
 * misaligns.
 */
package io.siren.federate.connector.transport;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse.FieldMappingMetaData;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class FieldMappingsResponseBuilder extends ActionResponse {

    /**
     * Keyed by index name, then type name, then field name; the map is only read, during
     * buildResponse.
     */
    private final Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings;

    private FieldMappingsResponseBuilder(final Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings) {
        this.mappings = mappings;
    }

    private GetFieldMappingsResponse buildResponse() throws IOException {
        final GetFieldMappingsResponse response = GetFieldMappingsAction.INSTANCE.newResponse();

        final BytesStreamOutput out = new BytesStreamOutput();
        // The base ActionResponse header goes first because the response's readFrom starts by
        // reading its superclass state before the mapping data.
        super.writeTo(out);

        // Each nesting level writes its entry count as a VInt before its entries, so an empty map
        // writes just 0 and the read-back yields an empty response.
        out.writeVInt(mappings.size());
        for (final Entry<String, Map<String, Map<String, FieldMappingMetaData>>> indexEntry : mappings
                .entrySet()) {

            out.writeString(indexEntry.getKey());
            out.writeVInt(indexEntry.getValue().size());
            for (final Entry<String, Map<String, FieldMappingMetaData>> typeEntry : indexEntry.getValue().entrySet()) {

                out.writeString(typeEntry.getKey());
                out.writeVInt(typeEntry.getValue().size());
                for (final Entry<String, FieldMappingMetaData> fieldEntry : typeEntry.getValue().entrySet()) {

                    out.writeString(fieldEntry.getKey());

                    final FieldMappingMetaData fieldMapping = fieldEntry.getValue();
                    // Per field, the key is followed by the mapping's full name and then its
                    // source, in that order.
                    out.writeString(fieldMapping.fullName());

                    // The field's source map is rendered as JSON and written as length-prefixed
                    // bytes.
                    final XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
                    mappingBuilder.map(fieldMapping.sourceAsMap());
                    final BytesReference source = BytesReference.bytes(mappingBuilder);
                    out.writeBytesReference(source);

                }

            }

        }

        out.flush();
        // Reading the buffer back is what actually fills the empty response created at the start.
        response.readFrom(out.bytes().streamInput());

        return response;
    }

    public static GetFieldMappingsResponse create(
            final Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings) {
        final FieldMappingsResponseBuilder response = new FieldMappingsResponseBuilder(mappings);
        try {
            return response.buildResponse();
        } catch (IOException e) {
            // The {} placeholder is filled with the IOException's message, and the exception
            // itself is kept as the cause.
            throw new ElasticsearchException("Error while building GetFieldMappingsResponse: {}.", e, e.getMessage());
        }
    }

}
