/*
 * Wraps an existing shard transport request so that it also carries a context id. The two-argument
 * constructor copies the source's shard, routing, alias, boost and time settings, then copies its
 * private inner local request across by reflection. On the wire, the id travels after the
 * superclass fields.
 */
package io.siren.federate.core.searchcontext;

import io.siren.federate.core.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.internal.ShardSearchTransportRequest;

/**
 * A {@link ShardSearchTransportRequest} that holds a context id.
 */
public class ContextSearchTransportRequest extends ShardSearchTransportRequest implements ContextSearchRequest {
    private long contextId;

    /**
     * Looked up once when the class loads, then reused by every two-argument construction.
     */
    private static final Field localRequestField = ReflectionUtils.findField(ShardSearchTransportRequest.class, "shardSearchLocalRequest");

    // this a fake object that will be overwritten
    private static final SearchRequest searchRequest = new SearchRequest();
    static {
        searchRequest.allowPartialSearchResults(false);
    }

    /**
     * Leaves the context id at zero until readFrom fills it from a stream.
     */
    public ContextSearchTransportRequest() {
    }

    public ContextSearchTransportRequest(ShardSearchTransportRequest source, long contextId) {
        // The original indices hold only the source shard's index name, with the source's indices
        // options.
        super( new OriginalIndices(new String[] { source.shardId().getIndexName() }, source.indicesOptions()), searchRequest,
            source.shardId(), source.numberOfShards(), source.getAliasFilter(), source.indexBoost(), source.nowInMillis(), source.getClusterAlias(), source.indexRoutings());
        this.contextId = contextId;
        Object localRequestFieldValue = ReflectionUtils.getFieldValue(localRequestField, source);
        ReflectionUtils.setFieldValue(localRequestField, this, localRequestFieldValue);
    }

    /**
     * Returns the context id.
     * @return The context id.
     */
    @Override
    public long getContextId() {
        return contextId;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        // Reads the id after the superclass fields as a variable-length long, mirroring writeTo;
        // changing one without the other misreads the stream.
        super.readFrom(in);
        contextId=in.readVLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeVLong(contextId);
    }
}
