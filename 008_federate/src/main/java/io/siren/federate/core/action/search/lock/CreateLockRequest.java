/*
 * Holds the broadcast request that creates search locks across the shards of the given indices,
 * with an optional preference, a required keep-alive and a flag for setting up a point-in-time
 * cache. The nested shard request copies the keep-alive and the flag from the parent for each
 * target shard, while the preference stays on the parent. Each type reads its fields from the
 * stream in the same order its own writeTo writes them.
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

public class CreateLockRequest extends BroadcastRequest<CreateLockRequest> {

    private String preference;
    private TimeValue keepAlive;
    private boolean initPointInTimeCache;

    public CreateLockRequest(String... indices) {
        super(indices);
    }

    /**
     * Reads preference, keep-alive and the cache flag right after the base broadcast fields; this
     * order must match writeTo, or every field after the first mismatch is misread.
     */
    public CreateLockRequest(StreamInput in) throws IOException {
        super(in);
        preference = in.readOptionalString();
        keepAlive = in.readTimeValue();
        initPointInTimeCache = in.readBoolean();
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

    @Override
    public ActionRequestValidationException validate() {
        // Checks add to one exception instead of stopping at the first problem, so a request with
        // null indices and no keep-alive reports both; a null result means the request is valid.
        ActionRequestValidationException validationException = null;
        if (indices == null) {
            validationException = ValidateActions.addValidationError("no indices specified", validationException);
        } else {
            for (String index : indices) {
                if (index == null) {
                    validationException = ValidateActions.addValidationError("index must not be null", validationException);
                }
            }
        }
        if (this.indicesOptions() == null) {
            validationException = ValidateActions.addValidationError("no indicesOptions specified", validationException);
        }
        // keepAlive has no default, so a request on which setKeepAlive was never called fails
        // here.
        if (keepAlive == null) {
            validationException = ValidateActions.addValidationError("no keepAlive specified", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(preference);
        out.writeTimeValue(keepAlive);
        out.writeBoolean(initPointInTimeCache);
    }

    /**
     * Request sent to each individual shard, carrying the lock options
     */
    public static class CreateLockShardRequest extends BroadcastShardRequest {
        private final boolean initPointInTimeCache;
        private final TimeValue keepAlive;

        /**
         * Captures the parent's flag and keep-alive at construction, so later changes to the
         * parent request do not reach shard requests already built.
         */
        public CreateLockShardRequest(ShardId shardId, CreateLockRequest request) {
            super(shardId, request);
            this.initPointInTimeCache = request.isInitPointInTimeCache();
            this.keepAlive = request.getKeepAlive();
        }

        /**
         * Wire order here is flag then keep-alive, the reverse of the parent request, matching
         * this class's own writeTo.
         */
        public CreateLockShardRequest(StreamInput in) throws IOException {
            super(in);
            initPointInTimeCache = in.readBoolean();
            keepAlive = in.readTimeValue();
        }

        public boolean isInitPointInTimeCache() {
            return initPointInTimeCache;
        }

        public TimeValue getKeepAlive() {
            return keepAlive;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeBoolean(initPointInTimeCache);
            out.writeTimeValue(keepAlive);
        }
    }

}
