/*
 * Carries a query and optional reader-context ids for a fingerprint broadcast, and is split into
 * one ShardRequest per shard holding the query and that shard's context id, if any. Both levels
 * share one wire shape: base broadcast fields, the query as a named writeable, then a presence
 * flag and the context data, so each stream constructor must read in the order writeTo writes.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.action.reader.context.ContextIds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class FingerprintRequest extends BroadcastRequest<FingerprintRequest> {

    /**
     * Required: validate reports an error while this is null.
     */
    private QueryBuilder query;

    /**
     * Optional; null means each shard opens its own reader context instead of reusing one named
     * here.
     */
    private ContextIds contextIds;

    /**
     * Starts with an empty index list; indices are set later through the broadcast base class.
     */
    public FingerprintRequest() {
        super(Strings.EMPTY_ARRAY);
    }

    /**
     * A false flag leaves contextIds null, and a true one reads a ContextIds from the stream.
     */
    public FingerprintRequest(StreamInput in) throws IOException {
        super(in);
        this.query = in.readNamedWriteable(QueryBuilder.class);
        if (in.readBoolean()) {
            this.contextIds = new ContextIds(in);
        } else {
            this.contextIds = null;
        }
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        return new SearchShardTask(id, type, action, this.toString(), parentTaskId, headers);
    }

    public QueryBuilder getQuery() {
        return query;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public void setContextIds(ContextIds contextIds) {
        this.contextIds = contextIds;
    }

    /**
     * Keeps any errors from the base check and adds "Query is missing" on top, so both kinds of
     * error are reported together.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("Query is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeNamedWriteable(query);
        if (contextIds != null) {
            out.writeBoolean(true);
            contextIds.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * Equality covers the query, the context ids and the index array by content; other broadcast
     * settings such as indices options are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FingerprintRequest that = (FingerprintRequest) o;
        return Objects.equals(query, that.query) &&
              Objects.equals(contextIds, that.contextIds) &&
              Arrays.equals(indices, that.indices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, contextIds, Arrays.hashCode(indices));
    }

    /**
     * Per-shard request built on the coordinating node; it copies the parent's query and carries
     * at most one context id.
     */
    public static class ShardRequest extends BroadcastShardRequest {

        private final QueryBuilder query;

        private final ShardSearchContextId contextId;

        /**
         * The contextId may be null, in which case the shard operation opens a reader context of
         * its own and frees it afterwards.
         */
        public ShardRequest(ShardId shardId, ShardSearchContextId contextId, FingerprintRequest request) {
            super(shardId, request);
            this.query = request.getQuery();
            this.contextId = contextId;
        }

        /**
         * Mirrors writeTo: base fields, query, then a flag deciding whether a ShardSearchContextId
         * follows.
         */
        public ShardRequest(StreamInput in) throws IOException {
            super(in);
            this.query = in.readNamedWriteable(QueryBuilder.class);
            if (in.readBoolean()) {
                this.contextId = new ShardSearchContextId(in);
            } else {
                this.contextId = null;
            }
        }

        /**
         * The shard-level task has to be a SearchShardTask, because the transport action casts the
         * task it receives to that type.
         */
        @Override
        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            return new SearchShardTask(id, type, action, this.toString(), parentTaskId, headers);
        }

        public ShardSearchContextId getContextId() {
            return this.contextId;
        }

        public QueryBuilder getQuery() {
            return this.query;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeNamedWriteable(query);
            if (contextId != null) {
                out.writeBoolean(true);
                contextId.writeTo(out);
            } else {
                out.writeBoolean(false);
            }
        }

        /**
         * Two shard requests are equal when they target the same shard with the same query and
         * context id.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShardRequest that = (ShardRequest) o;
            return Objects.equals(query, that.query) &&
                    Objects.equals(contextId, that.contextId) &&
                    Objects.equals(shardId(), that.shardId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(shardId(), query, contextId);
        }

    }

}
