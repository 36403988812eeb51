/*
 * Reports the outcome of a config document delete: the id, the seqNo and primary term of the
 * write, and the write result. isDeleted derives a boolean from the result, and toXContent prints
 * it as "found", so a NOT_FOUND result gives found false. The wire order is id, seqNo, primary
 * term, result, in both the stream constructor and writeTo.
 */
package io.siren.federate.connector.action.configdocument.delete;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The result of deleting a config document; NOT_FOUND when there was none.
 */
public class DeleteConfigDocumentResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final long seqNo;
    private final long primaryTerm;
    private final DocWriteResponse.Result result;

    public DeleteConfigDocumentResponse(String id, long seqNo, long primaryTerm, DocWriteResponse.Result result) {
        this.id = id;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
        this.result = result;
    }

    public DeleteConfigDocumentResponse(StreamInput in) throws IOException {
        super(in);
        id = in.readString();
        seqNo = in.readZLong();
        primaryTerm = in.readVLong();
        result = DocWriteResponse.Result.readFrom(in);
    }

    public String getId() {
        return id;
    }

    public DocWriteResponse.Result getResult() {
        return result;
    }

    /**
     * Only DELETED counts; NOT_FOUND or any other result gives false.
     */
    public boolean isDeleted() {
        return result == DocWriteResponse.Result.DELETED;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        // Zig-zag encoding for the seqNo, which can be a negative marker; VLong for the primary
        // term, which must not be negative.
        out.writeZLong(seqNo);
        out.writeVLong(primaryTerm);
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject()
                .field("_id", id)
                .field("result", result.getLowercase())
                .field("found", isDeleted())
                .field("_seq_no", seqNo)
                .field("_primary_term", primaryTerm)
                .endObject();
    }
}
