/*
 * Turns a three-level map of field mappings into a GetFieldMappingsResponse by serializing it and
 * parsing the bytes with that response's stream constructor, reached by reflection. The
 * constructor is private, so buildFieldMappingsResponse is the way in. It creates the builder,
 * runs the conversion and turns an IOException into an ElasticsearchException.
 */
package io.siren.federate.connector.fieldcaps;

import java.io.IOException;
import java.util.Map;

import io.siren.federate.core.util.ReflectionUtil;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse.FieldMappingMetadata;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Builds a GetFieldMappingsResponse from mappings
 */
public class FieldMappingsResponseBuilder extends ActionResponse {

    /**
     * Field mappings per index, type and field name. GetFieldMappingsResponse is built by serializing them
     * and reading them back with the response reader of GetFieldMappingsAction.
     */
    private final Map<String, Map<String, Map<String, FieldMappingMetadata>>> mappings;

    private FieldMappingsResponseBuilder(Map<String, Map<String, Map<String, FieldMappingMetadata>>> mappings) {
        this.mappings = mappings;
    }

    /**
     * The bytes are parsed by the stream constructor of GetFieldMappingsResponse, so writeTo must
     * produce exactly the layout it reads: the typed layout of streams older than 8.0.
     */
    private GetFieldMappingsResponse toFieldMappingsResponse() throws IOException {
        // The constructor is looked up again on every call rather than cached.
        Writeable.Reader<GetFieldMappingsResponse> reader = in -> ReflectionUtil.newInstance(
                ReflectionUtil.findConstructor(GetFieldMappingsResponse.class, StreamInput.class), new Object[] {in});

        BytesStreamOutput out = new BytesStreamOutput();
        // The output keeps its default version; only the input is tagged with 7.17 below, and that
        // tag decides how the constructor reads the bytes.
        writeTo(out);
        out.flush();

        StreamInput in = out.bytes().streamInput();
        in.setTransportVersion(TransportVersions.V_7_17_0);
        return reader.read(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Three nested maps, keyed by index name, then type name, then field name. Each level is a
        // count followed by key and value pairs.
        out.writeMap(mappings, StreamOutput::writeString, (indexOut, typeMappings) ->
                indexOut.writeMap(typeMappings, StreamOutput::writeString, (typesOut, fieldMappings) ->
                        typesOut.writeMap(fieldMappings, StreamOutput::writeString, (fieldsOut, fieldMapping) -> {
                            // Each field entry is its full name followed by its mapping source.
                            fieldsOut.writeString(fieldMapping.fullName());

                            // The source is rebuilt as JSON from its parsed map, so the bytes
                            // written are JSON.
                            XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
                            mappingBuilder.map(fieldMapping.sourceAsMap());
                            BytesReference source = BytesReference.bytes(mappingBuilder);

                            fieldsOut.writeBytesReference(source);
                        })));
    }

    /**
     * Example: {logs: {_doc: {msg: m}}} yields a response with one index, one type and one field
     * mapping for msg.
     */
    public static GetFieldMappingsResponse buildFieldMappingsResponse(Map<String, Map<String, Map<String, FieldMappingMetadata>>> mappings) {
        FieldMappingsResponseBuilder response = new FieldMappingsResponseBuilder(mappings);
        try {
            return response.toFieldMappingsResponse();
        } catch (IOException e) {
            throw new ElasticsearchException("Error while building GetFieldMappingsResponse: {}.", e, e.getMessage());
        }
    }
}
