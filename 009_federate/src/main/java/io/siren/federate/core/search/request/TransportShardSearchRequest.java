/*
 * Builds the transport form of a shard search request from a join request and tags it with the
 * context id registered for that shard on its current node. The constructor looks the id up in the
 * join request's context id map and fails with IllegalArgumentException if nothing matches. The id
 * is serialized after all superclass fields, so readFrom and writeTo must keep the same order.
 */
package io.siren.federate.core.search.request;

import io.siren.federate.core.search.SearchJoinRequest;

import java.io.IOException;
import java.util.Optional;

import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchTransportRequest;

public class TransportShardSearchRequest extends ShardSearchTransportRequest implements ContextIdSource {

    private Long contextId;

    /**
     * Empty form used before readFrom fills the fields from a stream.
     */
    public TransportShardSearchRequest() {

    }

    public TransportShardSearchRequest(OriginalIndices originalIndices, SearchJoinRequest searchJoinRequest, ShardRouting shard, int numberOfShards,
                                       AliasFilter aliasFilter, float indexBoost, long nowInMillis, String clusterAlias)
    {
        super(
            originalIndices,
            searchJoinRequest.getSearchRequest(),
            shard.shardId(),
            numberOfShards,
            aliasFilter,
            indexBoost,
            nowInMillis,
            clusterAlias
        );
        // A key matches only when its node id equals the shard's current node and its shard id
        // equals the shard's id; if several keys match, the map's iteration order decides which
        // value is taken.
        Optional<Long> contextIdOptional = searchJoinRequest.getContextIds().entrySet().stream()
            .filter(e -> e.getKey().getNodeId().equals(shard.currentNodeId()))
            .filter(e -> e.getKey().getShardId().equals(shard.shardId()))
            .map(e -> e.getValue())
            .findFirst();

        this.contextId = contextIdOptional.orElseThrow(() -> new IllegalArgumentException("No context id found for shard " + shard.shardId()));
    }

    @Override
    public Long getContextId() {
        return contextId;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        this.contextId = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(contextId);
    }
}
