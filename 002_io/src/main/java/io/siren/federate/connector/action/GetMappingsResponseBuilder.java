/*
 * Converts a map of index name to type name to MappingMetaData into a GetMappingsResponse. It
 * serializes the map behind the base response header and has a new response read the bytes back
 * with readFrom. Only the static create method can build one, and it turns an IOException into an
 * ElasticsearchException.
 */
package io.siren.federate.connector.action;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;
import java.util.Iterator;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.io.stream.BytesStreamOutput;

public class GetMappingsResponseBuilder extends ActionResponse {

    private ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings;

    private GetMappingsResponseBuilder(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings) {
        this.mappings = mappings;
    }

    private GetMappingsResponse buildResponse() throws IOException {
        GetMappingsResponse response = GetMappingsAction.INSTANCE.newResponse();

        BytesStreamOutput out = new BytesStreamOutput();
        super.writeTo(out);

        // The layout is the index count, then for each index its name, its type count, and each
        // type name followed by the mapping's own serialized form; an empty map writes just a
        // zero.
        out.writeVInt(mappings.size());
        Iterator<ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>>> mappingsIterator = mappings.iterator();
        while (mappingsIterator.hasNext()) {
            ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> indexEntry = mappingsIterator.next();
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

    public static GetMappingsResponse create(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings) {
        try {
            return new GetMappingsResponseBuilder(mappings).buildResponse();
        } catch (IOException e) {
            // The cause is kept, and its message fills the placeholder.
            throw new ElasticsearchException("Error while building GetMappingsResponse: {}.", e, e.getMessage());
        }
    }

}
