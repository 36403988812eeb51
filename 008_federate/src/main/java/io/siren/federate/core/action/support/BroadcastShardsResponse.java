/*
 * Base for broadcast responses that, besides the shard totals and failures kept by
 * BroadcastResponse, carry a list of typed per-shard responses. The local constructor starts with
 * an empty list that callers fill through addShardResponses. The stream constructor rebuilds the
 * list through the subclass's readShardResponses, which must read back the collection that writeTo
 * writes after the base fields.
 */
package io.siren.federate.core.action.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContentObject;

public abstract class BroadcastShardsResponse<T extends BroadcastShardResponse> extends BroadcastResponse implements ToXContentObject {

    protected final List<T> shardResponses;

    /**
     * Runs from the stream constructor, so an implementing subclass's own fields are not yet
     * initialised when it is called.
     */
    protected abstract List<T> readShardResponses(StreamInput in) throws IOException;

    public BroadcastShardsResponse(int totalShards, int successfulShards, int failedShards,
                                   List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);

        shardResponses = new ArrayList<>();
    }

    public BroadcastShardsResponse(StreamInput in) throws IOException {
        super(in);

        shardResponses = readShardResponses(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);

        out.writeCollection(shardResponses);
    }

    public RestStatus getRestStatus() {
        return RestStatus.status(getSuccessfulShards(), getTotalShards(), getShardFailures());
    }

    public List<T> getShardResponses() {
        return shardResponses;
    }

    public void addShardResponses(@Nullable List<T> shardResponses) {
        // Null and empty lists are ignored, so callers can pass a shard's result without checking
        // it first.
        if (shardResponses == null || shardResponses.isEmpty()) {
            return;
        }

        this.shardResponses.addAll(shardResponses);
    }

}
