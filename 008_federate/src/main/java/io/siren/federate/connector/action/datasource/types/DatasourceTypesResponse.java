/*
 * Carries the ids of the configuration types, built from the ConfigurationType enum on the node
 * that answers. It is sent as a string list and rendered as a JSON object with one "types" array.
 */
package io.siren.federate.connector.action.datasource.types;

import io.siren.federate.connector.datasource.ConfigurationType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The ids of the datasource configuration types, as {"types": ["jdbc", ...]}.
 */
public class DatasourceTypesResponse extends ActionResponse implements ToXContentObject {

    private final List<String> types;

    /**
     * The types of this node's connector.
     */
    public DatasourceTypesResponse() {
        // Takes each enum constant's id in declaration order; Stream.toList gives an unmodifiable
        // list.
        this.types = Arrays.stream(ConfigurationType.values()).map(ConfigurationType::getId).toList();
    }

    public DatasourceTypesResponse(final StreamInput in) throws IOException {
        super(in);
        // Reads the single string list that writeTo writes. The ids come from the sending node, so
        // they reflect that node's enum.
        this.types = in.readStringCollectionAsList();
    }

    public List<String> getTypes() {
        return types;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Must match the StreamInput constructor, which reads exactly one string collection.
        out.writeStringCollection(types);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        return builder.startObject().field("types", types).endObject();
    }
}
