/*
 * Reports, for one config document id, whether the encrypt action wrote the document again. The
 * transport action sends false when the configured key already decrypts the stored document, and
 * true once the save returns. The wire order, id then updated, must match between the stream
 * constructor and writeTo.
 */
package io.siren.federate.connector.action.configdocument.encrypt;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Whether the document was written again, encrypted; false when it already was.
 */
public class ConfigDocumentEncryptResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final boolean updated;

    public ConfigDocumentEncryptResponse(String id, boolean updated) {
        this.id = id;
        this.updated = updated;
    }

    public ConfigDocumentEncryptResponse(StreamInput in) throws IOException {
        super(in);
        id = in.readString();
        updated = in.readBoolean();
    }

    public String getId() {
        return id;
    }

    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(updated);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Renders as an object with "_id" and "updated", for example {"_id":"ds1","updated":true}.
        return builder.startObject().field("_id", id).field("updated", updated).endObject();
    }
}
