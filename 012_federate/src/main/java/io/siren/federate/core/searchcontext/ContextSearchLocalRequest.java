package io.siren.federate.core.searchcontext;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchLocalRequest;

/**
 * A {@link ShardSearchLocalRequest} that holds a context ID.
 */
public class ContextSearchLocalRequest extends ShardSearchLocalRequest implements ContextSearchRequest {
    private long contextId;

    /**
     * Constructor.
     * @param shardId The shard ID.
     * @param types The types in this shard.
     * @param nowInMillis The current time in millis.
     * @param aliasFilter The alias filter.
     * @param contextId The context ID.
     */
    public ContextSearchLocalRequest(ShardId shardId, String[] types, long nowInMillis, AliasFilter aliasFilter, long contextId) {
        super(shardId, types, nowInMillis, aliasFilter);
        this.contextId = contextId;
    }

    /**
     * Returns the context ID.
     * @return The context ID.
     */
    @Override
    public long getContextId() {
        return contextId;
    }


    /**
     * Reads the context ID after all superclass fields, in the same order innerWriteTo writes
     * them; the two must stay in step or the stream is misread.
     */
    @Override
    protected void innerReadFrom(StreamInput in) throws IOException {
        super.innerReadFrom(in);
        this.contextId=in.readLong();
    }

    /**
     * Writes the context ID as a fixed eight-byte long after the superclass fields, whatever the
     * value of asKey.
     */
    @Override
    protected void innerWriteTo(StreamOutput out, boolean asKey) throws IOException {
        super.innerWriteTo(out, asKey);
        out.writeLong(contextId);
    }
}
