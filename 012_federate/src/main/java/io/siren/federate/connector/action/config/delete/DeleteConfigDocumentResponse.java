/*
 * Reports the delete of a configuration document as its id and the write result. It derives found
 * from that result and renders all three values as JSON.
 */
package io.siren.federate.connector.action.config.delete;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The result of deleting the configuration document with the given id. The document was found
 * unless the result is NOT_FOUND.
 */
public class DeleteConfigDocumentResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final DocWriteResponse.Result result;

    public DeleteConfigDocumentResponse(String id, DocWriteResponse.Result result) {
        this.id = id;
        this.result = result;
    }

    public DeleteConfigDocumentResponse(StreamInput in) throws IOException {
        this.id = in.readString();
        // The result is read after the id, in the order writeTo uses.
        this.result = DocWriteResponse.Result.readFrom(in);
    }

    public String getId() {
        return id;
    }

    public DocWriteResponse.Result getResult() {
        return result;
    }

    public boolean isFound() {
        // Every result other than NOT_FOUND counts as found; for example, DELETED gives true.
        return result != DocWriteResponse.Result.NOT_FOUND;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.startObject()
            .field("_id", id)
            .field("result", result.name().toLowerCase(Locale.ROOT))
            .field("found", isFound())
            .endObject();
    }
}
