/*
 * Carries the parameters for creating a search lock across many indices on the coordinating node,
 * and splits them into per-shard requests for the transport layer. The top-level request refuses
 * to be read from or written to a stream, so it stays on the node that built it. Only the nested
 * shard request crosses the wire. That shard request copies just the point-in-time cache flag and
 * the keep-alive, so preference and alias-filter building are read only from the top-level
 * request.
 */
package io.siren.federate.core.action.search.lock;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;

public class CreateSearchLockRequest extends BroadcastRequest<CreateSearchLockRequest> {

    /**
     * Copied into each shard request, where it travels over the wire; it defaults to false.
     */
    private boolean initPointInTimeCache;

    private String preference;

    /**
     * Required: validate reports an error while this is null, and it is copied into every shard
     * request.
     */
    private TimeValue keepAlive;

    private boolean buildAliasFilters;

    public CreateSearchLockRequest(String... indices) {
        super(indices);
    }

    public CreateSearchLockRequest(StreamInput in) throws IOException {
        // Java requires the super call before the throw, so an empty index array is passed only to
        // satisfy the constructor.
        super(new String[0]);
        throw new UnsupportedOperationException("CreateSearchLockRequest cannot be serialized");
    }

    public boolean isInitPointInTimeCache() {
        return initPointInTimeCache;
    }

    public void setInitPointInTimeCache(boolean initPointInTimeCache) {
        this.initPointInTimeCache = initPointInTimeCache;
    }

    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }

    public TimeValue getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(TimeValue keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isBuildAliasFilters() {
        return buildAliasFilters;
    }

    public void setBuildAliasFilters(boolean buildAliasFilters) {
        this.buildAliasFilters = buildAliasFilters;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Checks accumulate into one exception rather than stopping at the first, and the method
        // returns null when every check passes.
        ActionRequestValidationException validationException = null;
        if (indices == null) {
            validationException = ValidateActions.addValidationError("no indices specified", validationException);
        } else {
            // Each null entry adds its own message, so indices {"a", null, null} yields two "index
            // must not be null" errors.
            for (String index : indices) {
                if (index == null) {
                    validationException = ValidateActions.addValidationError("index must not be null", validationException);
                }
            }
        }
        if (indicesOptions() == null) {
            validationException = ValidateActions.addValidationError("no indicesOptions specified", validationException);
        }
        if (keepAlive == null) {
            validationException = ValidateActions.addValidationError("no keepAlive specified", validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        throw new UnsupportedOperationException("CreateSearchLockRequest cannot be serialized");
    }

    static public class CreateSearchLockShardRequest extends BroadcastShardRequest {

        private final boolean initPointInTimeCache;
        private final TimeValue keepAlive;

        /**
         * Copies the flag and keep-alive from the parent at construction, so later setter calls on
         * the parent do not reach shard requests already built.
         */
        public CreateSearchLockShardRequest(final ShardId shardId, final CreateSearchLockRequest request) {
            super(shardId, request);
            this.initPointInTimeCache = request.isInitPointInTimeCache();
            this.keepAlive = request.getKeepAlive();
        }

        public CreateSearchLockShardRequest(StreamInput in) throws IOException {
            super(in);
            this.initPointInTimeCache = in.readBoolean();
            this.keepAlive = in.readTimeValue();
        }

        public boolean isInitPointInTimeCache() {
            return initPointInTimeCache;
        }

        public TimeValue getKeepAlive() {
            return keepAlive;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Fields are written after the parent's data and in the same order the stream
            // constructor reads them; changing one side alone breaks decoding.
            super.writeTo(out);
            out.writeBoolean(initPointInTimeCache);
            out.writeTimeValue(keepAlive);
        }

        @Override
        public String getDescription() {
            return String.format("CreateSearchLockShardRequest[s] with {initPointInTimeCache=%s, keepAlive=%s, requestId=%s}",
                    this.initPointInTimeCache, this.keepAlive, this.getRequestId());
        }
    }

    @Override
    public String getDescription() {
        return String.format("CreateSearchLockRequest with {initPointInTimeCache=%s, keepAlive=%s, requestId=%s, preference=%s, shouldStoreResult=%s}",
                this.initPointInTimeCache, this.keepAlive, this.getRequestId(), this.getPreference(), this.getShouldStoreResult());
    }
}
