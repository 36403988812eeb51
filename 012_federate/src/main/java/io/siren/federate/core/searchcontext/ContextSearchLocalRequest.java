package io.siren.federate.core.searchcontext;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchRequest;

/**
 * A {@link ShardSearchRequest} that holds a context ID.
 */
public class ContextSearchLocalRequest extends ShardSearchRequest implements ContextSearchRequest {
    private long contextId;

    /**
     * Constructor.
     * @param shardId The shard ID.
     * @param types The types in this shard; indices have no types, so they are not kept.
     * @param nowInMillis The current time in millis.
     * @param aliasFilter The alias filter.
     * @param contextId The context ID.
     */
    public ContextSearchLocalRequest(ShardId shardId, String[] types, long nowInMillis, AliasFilter aliasFilter, long contextId) {
        super(shardId, nowInMillis, aliasFilter);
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
     * Reads the context ID after all superclass fields, in the same order writeTo writes them;
     * the two must stay in step or the stream is misread.
     */
    public ContextSearchLocalRequest(StreamInput in) throws IOException {
        super(in);
        this.contextId=in.readLong();
    }

    /**
     * Writes the context ID as a fixed eight-byte long after the superclass fields. The cache key of
     * the request does not include it.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(contextId);
    }
}
