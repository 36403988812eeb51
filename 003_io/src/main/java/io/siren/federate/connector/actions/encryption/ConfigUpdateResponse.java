/*
 * Result of an encryption update, holding the document id and whether it was saved. On the
 * transport it is written as the id string followed by the boolean, and as JSON it renders as an
 * object such as {"_id":"ds1","updated":true}.
 */
package io.siren.federate.connector.actions.encryption;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class ConfigUpdateResponse extends ActionResponse implements ToXContentObject {

    private String id;

    /**
     * Boxed, so an instance built with the no-arg constructor holds null here.
     */
    private Boolean updated;

    /**
     * Empty form used as the action's blank response, with both fields null.
     */
    public ConfigUpdateResponse() {
    }

    public ConfigUpdateResponse(String id, Boolean updated) {
        this.id = id;
        this.updated = updated;
    }

    /**
     * Gets the id of the record.
     */
    public String getId() {
        return id;
    }

    /**
     * @return {@code true} if document is updated.
     */
    public Boolean getUpdated() {
        return updated;
    }

    /**
     * Reads the fields in the same order that writeTo writes them: id, then updated.
     */
    public ConfigUpdateResponse(StreamInput in) throws IOException {
        super(in);
        id = in.readString();
        updated = in.readBoolean();
    }

    /**
     * Same field order as the stream constructor, but super is not called here.
     */
    public void readFrom(StreamInput in) throws IOException {
        id = in.readString();
        updated = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(updated);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("_id", id);
        builder.field("updated", updated);
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(Object other) {
        // Uses instanceof, so an instance of a subclass can equal a plain instance.
        if (!(other instanceof ConfigUpdateResponse)) {
            return false;
        }

        ConfigUpdateResponse o = (ConfigUpdateResponse) other;
        return Objects.equals(getId(), o.getId())
                && Objects.equals(getUpdated(), o.getUpdated());
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects have equal hashes.
        return Objects.hash(getId(), getUpdated());
    }
}
