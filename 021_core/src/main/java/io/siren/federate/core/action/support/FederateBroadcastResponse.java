/*
 * Base for broadcast responses that keep typed per-shard results in memory alongside the usual
 * shard counts, and derive their REST status from those counts. `writeTo` always throws, so these
 * responses cannot be sent over the transport layer and are only used where they are built.
 */
package io.siren.federate.core.action.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContentObject;

/**
 * Base class for federate broadcast responses
 */
public abstract class FederateBroadcastResponse<T extends BroadcastShardResponse> extends BroadcastResponse implements ToXContentObject {
    /**
     * Starts empty and only grows through `addShardResponses`; the getter returns this same list,
     * not a copy.
     */
    protected final List<T> shardResponses = new ArrayList<>();

    public FederateBroadcastResponse(int totalShards, int successfulShards, int failedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
    }

    /** Never write a federate broadcast response */
    @Override
    public final void writeTo(StreamOutput out) throws IOException {
        // Because this method is final, no subclass can make the response serializable.
        throw new UnsupportedOperationException("FederateBroadcastResponse cannot be serialized");
    }

    public RestStatus getRestStatus() {
        // No status is stored; it is recomputed from the successful and total shard counts and the
        // shard failures on every call.
        return RestStatus.status(getSuccessfulShards(), getTotalShards(), getShardFailures());
    }

    public List<T> getShardResponses() {
        return shardResponses;
    }

    public void addShardResponses(@Nullable List<T> shardResponses) {
        // A null or empty list leaves the response unchanged; entries are appended in order
        // without removing duplicates.
        if (shardResponses != null && !shardResponses.isEmpty()) {
            this.shardResponses.addAll(shardResponses);
        }
    }

}
