/*
 * Turns a nested map of index name to type name to field name to field mapping into a
 * GetFieldMappingsResponse. It writes the bytes that the action's own response reader expects and
 * then reads them back with that reader. The class extends ActionResponse so that super.writeTo
 * can emit the base response header first. The constructor is private, so create is the only entry
 * point, and it wraps any IOException from the round trip in an ElasticsearchException.
 */
package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse.FieldMappingMetaData;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Takes information from a dictionary of field mappings and transforms it into a {@link GetFieldMappingsResponse} object.
 * <p>
 * The class acts as a builder for the {@link GetFieldMappingsResponse} class, serializing the mappings and reading
 * them back as a response.
 */
public class FieldMappingsResponseBuilder extends ActionResponse {

    private final Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings;

    private FieldMappingsResponseBuilder(Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings) {
        this.mappings = mappings;
    }

    private GetFieldMappingsResponse buildResponse() throws IOException {
        Writeable.Reader<GetFieldMappingsResponse> reader = GetFieldMappingsAction.INSTANCE.getResponseReader();

        BytesStreamOutput out = new BytesStreamOutput();
        // The base header goes first so the bytes line up with what the response reader consumes
        // before the index count.
        super.writeTo(out);

        // Each level is a count followed by that many entries; for example {logs: {_doc: {ts: m}}}
        // gives 1, logs, 1, _doc, 1, ts, then the full name of m and its JSON.
        out.writeVInt(mappings.size());
        for (Map.Entry<String, Map<String, Map<String, FieldMappingMetaData>>> indexEntry : mappings.entrySet()) {
            out.writeString(indexEntry.getKey());
            out.writeVInt(indexEntry.getValue().size());
            for (Map.Entry<String, Map<String, FieldMappingMetaData>> typeEntry : indexEntry.getValue().entrySet()) {
                out.writeString(typeEntry.getKey());
                out.writeVInt(typeEntry.getValue().size());
                for (Map.Entry<String, FieldMappingMetaData> fieldEntry : typeEntry.getValue().entrySet()) {
                    out.writeString(fieldEntry.getKey());

                    FieldMappingMetaData fieldMapping = fieldEntry.getValue();
                    // Writes the full name of the field
                    out.writeString(fieldMapping.fullName());

                    // The field's source map is rendered as JSON and written as a length-prefixed
                    // bytes reference, so the reader can find where the next field entry starts.
                    XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
                    mappingBuilder.map(fieldMapping.sourceAsMap());
                    BytesReference source = BytesReference.bytes(mappingBuilder);
                    out.writeBytesReference(source);
                }
            }
        }
        out.flush();

        // Reading from the buffer's own bytes yields a response holding exactly the entries
        // written above.
        GetFieldMappingsResponse response = reader.read(out.bytes().streamInput());
        return response;
    }

    public static GetFieldMappingsResponse create(Map<String, Map<String, Map<String, FieldMappingMetaData>>> mappings) {
        FieldMappingsResponseBuilder builder = new FieldMappingsResponseBuilder(mappings);
        try {
            return builder.buildResponse();
        } catch (IOException e) {
            throw new ElasticsearchException("Error while building GetFieldMappingsResponse: {}.", e, e.getMessage());
        }
    }
}
