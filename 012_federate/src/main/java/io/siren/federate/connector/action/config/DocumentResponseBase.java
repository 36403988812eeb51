/*
 * Common body of configuration document responses: an id, an optional version and a found flag,
 * serialized in a fixed order and rendered as one JSON object.
 */
package io.siren.federate.connector.action.config;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The id and version of a configuration document, and whether it was found.
 */
public abstract class DocumentResponseBase extends ActionResponse implements ToXContentObject {

    private String id;
    private Long version;
    private boolean found;

    /**
     * No-arg constructor for subclasses that fill the fields with readFrom when they read from a
     * stream.
     */
    protected DocumentResponseBase() {
    }

    protected DocumentResponseBase(String id, @Nullable Long version, boolean found) {
        this.id = id;
        this.version = version;
        this.found = found;
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isFound() {
        return found;
    }

    /**
     * Reads the fields in the order writeTo writes them.
     */
    public void readFrom(StreamInput in) throws IOException {
        // The fields are assigned here rather than in a constructor, so they cannot be final.
        id = in.readOptionalString();
        version = in.readOptionalLong();
        found = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalLong(version);
        out.writeBoolean(found);
    }

    /**
     * Protected so that subclasses can add their own fields inside the same object.
     */
    protected void writeXContentFields(XContentBuilder builder) throws IOException {
        // A null version is written as a JSON null, for example
        // {"_id":"a","_version":null,"found":false}.
        builder.field("_id", id).field("_version", version).field("found", found);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        writeXContentFields(builder);
        return builder.endObject();
    }
}
