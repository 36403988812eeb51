/*
 * Reports the outcome of writing a virtual index configuration and renders it as JSON shaped like
 * a document index response. Wire order in the stream constructor and writeTo is id, version,
 * created flag, seqNo, primary term.
 */
package io.siren.federate.connector.action.index.put;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The outcome of the write of a virtual index configuration.
 */
public class IndexPutResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final long version;
    /**
     * Tells a first write of the configuration apart from a replacement of an existing one.
     */
    private final boolean created;
    private final long seqNo;
    private final long primaryTerm;

    public IndexPutResponse(final String id, final long version, final boolean created, final long seqNo, final long primaryTerm) {
        this.id = id;
        this.version = version;
        this.created = created;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    public IndexPutResponse(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.version = in.readLong();
        this.created = in.readBoolean();
        // The seqNo is zigzag encoded because it may be a negative sentinel. The primary term is a
        // VLong and must be non-negative.
        this.seqNo = in.readZLong();
        this.primaryTerm = in.readVLong();
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeLong(version);
        out.writeBoolean(created);
        out.writeZLong(seqNo);
        out.writeVLong(primaryTerm);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        // All five fields are always rendered, for example
        // {"_id":"v1","_version":1,"created":true,"_seq_no":0,"_primary_term":1}.
        builder.startObject();
        builder.field("_id", id);
        builder.field("_version", version);
        builder.field("created", created);
        builder.field("_seq_no", seqNo);
        builder.field("_primary_term", primaryTerm);
        return builder.endObject();
    }
}
