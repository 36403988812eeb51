/*
 * Reports the delete of a virtual index configuration back to the caller. It renders as JSON with
 * the field names of a document delete response. Wire order in the stream constructor and writeTo
 * is id, version, seqNo, primary term, result.
 */
package io.siren.federate.connector.action.index.delete;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The outcome of the delete of a virtual index configuration; it is acknowledged only when the
 * configuration was deleted.
 */
public class DeleteIndexResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final long version;
    private final long seqNo;
    private final long primaryTerm;
    /**
     * The write result. It must not be null, because writeTo, toXContent and the acknowledgement
     * check all depend on it.
     */
    private final DocWriteResponse.Result result;

    public DeleteIndexResponse(final String id, final long version, final long seqNo, final long primaryTerm,
                               final DocWriteResponse.Result result) {
        this.id = id;
        this.version = version;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
        this.result = result;
    }

    public DeleteIndexResponse(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.version = in.readLong();
        // The seqNo is zigzag encoded because it can be a negative sentinel. The primary term is
        // read as a VLong, which holds only non-negative values.
        this.seqNo = in.readZLong();
        this.primaryTerm = in.readVLong();
        this.result = DocWriteResponse.Result.readFrom(in);
    }

    /**
     * Only DELETED counts as acknowledged. Any other result, such as NOT_FOUND when no
     * configuration had the id, returns false.
     */
    public boolean isAcknowledged() {
        return result == DocWriteResponse.Result.DELETED;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeLong(version);
        out.writeZLong(seqNo);
        out.writeVLong(primaryTerm);
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.field("_id", id);
        builder.field("_version", version);
        // getLowercase gives the JSON spelling of the result, for example "deleted" or
        // "not_found".
        builder.field("result", result.getLowercase());
        builder.field("_seq_no", seqNo);
        builder.field("_primary_term", primaryTerm);
        return builder.endObject();
    }
}
