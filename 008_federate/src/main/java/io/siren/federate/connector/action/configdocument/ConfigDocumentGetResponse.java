/*
 * Carries a config document id and a found flag between nodes and renders them as a JSON object.
 * The stream constructor and writeTo must read and write the same fields in the same order.
 * toXContent opens and closes the object around innerToXContent, which is the one place where
 * fields are added, so subclasses extend the output by overriding that method.
 */
package io.siren.federate.connector.action.configdocument;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The outcome of an operation on one config document: its id and whether it was found.
 * Subclasses add their fields to the XContent object in {@link #innerToXContent}.
 */
public class ConfigDocumentGetResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final boolean found;

    public ConfigDocumentGetResponse(String id, boolean found) {
        this.id = id;
        this.found = found;
    }

    public ConfigDocumentGetResponse(StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.found = in.readBoolean();
    }

    public String getId() {
        return id;
    }

    public boolean isFound() {
        return found;
    }

    /**
     * The field order here must match the stream constructor: id first, then found.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(found);
    }

    /**
     * A subclass that overrides this without calling super drops _id and found from the output.
     */
    protected void innerToXContent(XContentBuilder builder) throws IOException {
        builder.field("_id", id);
        builder.field("found", found);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        innerToXContent(builder);
        return builder.endObject();
    }
}
