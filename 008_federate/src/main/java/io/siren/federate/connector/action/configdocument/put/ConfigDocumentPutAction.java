/*
 * Describes the result of storing a config document: its id, seqNo, primary term and write result.
 * It can be built from a DocWriteResponse, from the four values, or from a stream. The stream
 * constructor and writeTo share the order id, seqNo, primary term, result, and isCreated turns the
 * result into a boolean.
 */
package io.siren.federate.connector.action.configdocument.put;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The result of storing a config document: its id, the seqNo and primary term it was written at,
 * and whether it was created or updated.
 */
public class ConfigDocumentPutAction extends ActionResponse implements ToXContentObject {

    private final String id;
    private final long seqNo;
    private final long primaryTerm;
    private final DocWriteResponse.Result result;

    public ConfigDocumentPutAction(DocWriteResponse response) {
        // Copies the four values out of the index response; nothing else from it is kept.
        this(response.getId(), response.getSeqNo(), response.getPrimaryTerm(), response.getResult());
    }

    public ConfigDocumentPutAction(String id, long seqNo, long primaryTerm, DocWriteResponse.Result result) {
        this.id = id;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
        this.result = result;
    }

    public ConfigDocumentPutAction(StreamInput in) throws IOException {
        super(in);
        id = in.readString();
        seqNo = in.readZLong();
        primaryTerm = in.readVLong();
        result = DocWriteResponse.Result.readFrom(in);
    }

    public String getId() {
        return id;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public long getPrimaryTerm() {
        return primaryTerm;
    }

    /**
     * True only for CREATED; an update of an existing document, UPDATED, gives false.
     */
    public boolean isCreated() {
        return result == DocWriteResponse.Result.CREATED;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        // Zig-zag encoding for the seqNo, which may be the negative unassigned marker; VLong for
        // the primary term, which must not be negative.
        out.writeZLong(seqNo);
        out.writeVLong(primaryTerm);
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Unlike the delete response, no found field is written. The result appears in lowercase,
        // such as "created" or "updated".
        return builder.startObject()
                .field("_id", id)
                .field("result", result.getLowercase())
                .field("_seq_no", seqNo)
                .field("_primary_term", primaryTerm)
                .endObject();
    }
}
