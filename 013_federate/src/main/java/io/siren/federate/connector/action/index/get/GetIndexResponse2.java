/*
 * Returns a virtual index configuration from the master node and renders it like a document get
 * response. The stream constructor reads id, optional virtual index, seqNo and primary term in the
 * order writeTo writes them. found is never sent on the wire; it is derived from whether the
 * virtual index is present.
 */
package io.siren.federate.connector.action.index.get;

import io.siren.federate.connector.virtualindex.VirtualIndex;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The stored configuration of a virtual index, with the seqNo and primary term it was read at;
 * the virtual index is null when it was not found.
 */
public class GetIndexResponse2 extends ActionResponse implements ToXContentObject {

    private final String id;
    /**
     * Null when no configuration exists for the id. Both isFound and toXContent decide on this
     * field.
     */
    private final VirtualIndex virtualIndex;
    private final long seqNo;
    private final long primaryTerm;

    public GetIndexResponse2(final String id, @Nullable final VirtualIndex virtualIndex, final long seqNo, final long primaryTerm) {
        this.id = id;
        this.virtualIndex = virtualIndex;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    public GetIndexResponse2(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        // The optional form starts with a presence flag, so a not-found response carries no
        // configuration bytes.
        this.virtualIndex = in.readOptionalWriteable(VirtualIndex::new);
        this.seqNo = in.readZLong();
        this.primaryTerm = in.readVLong();
    }

    public VirtualIndex getVirtualIndex() {
        return virtualIndex;
    }

    public boolean isFound() {
        return virtualIndex != null;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeOptionalWriteable(virtualIndex);
        out.writeZLong(seqNo);
        out.writeVLong(primaryTerm);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.field("_id", id);
        builder.field("found", isFound());
        // seqNo, primary term and _source are rendered only when the index was found. A miss on id
        // "v1" gives {"_id":"v1","found":false}; a hit nests the configuration under _source.
        if (virtualIndex != null) {
            builder.field("_seq_no", seqNo);
            builder.field("_primary_term", primaryTerm);
            builder.field("_source");
            virtualIndex.toXContent(builder, params);
        }
        return builder.endObject();
    }
}
