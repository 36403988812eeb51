/*
 * Extends the local shard search request with a context id that travels with it. The id is
 * assigned after construction through setContextId, and it is written and read after all
 * superclass fields, so both ends of the stream must use this class for the layout to line up.
 */
package io.siren.federate.core.search.request;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchLocalRequest;

public class LocalShardSearchRequest extends ShardSearchLocalRequest implements ContextIdSource {

    private Long contextId;

    /**
     * No-argument form for deserialization, where every superclass field starts null or zero until
     * the stream is read.
     */
    public LocalShardSearchRequest()
    {
        super(null, null, 0, null);
    }

    public LocalShardSearchRequest(ShardId shardId, String[] types, long nowInMillis, AliasFilter filteringAliases)
    {
        super(shardId, types, nowInMillis, filteringAliases);
    }

    public void setContextId(Long contextId)
    {
        this.contextId = contextId;
    }

    @Override
    public Long getContextId()
    {
        return contextId;
    }

    @Override
    protected void innerReadFrom(StreamInput in) throws IOException
    {
        super.innerReadFrom(in);
        this.contextId = in.readLong();
    }

    @Override
    protected void innerWriteTo(StreamOutput out, boolean asKey) throws IOException
    {
        super.innerWriteTo(out, asKey);
        // writeLong unboxes the Long, so setContextId must have been called with a non-null value
        // before writing.
        out.writeLong(contextId);
    }
}
