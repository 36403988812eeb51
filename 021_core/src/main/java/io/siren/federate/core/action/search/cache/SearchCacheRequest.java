/*
 * Carries a search lock and a search request; the lock names the locked shard copies and the nodes
 * holding them, while only the search request is passed on to each shard in a ShardRequest. Both
 * fields are required: validate rejects a request missing either, and the stream constructor and
 * writeTo handle both as non-optional, lock first, then request.
 */
package io.siren.federate.core.action.search.cache;

import io.siren.federate.core.action.search.lock.SearchLock;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Asks the shards held by a search lock whether the search cache holds an entry for a search
 * request.
 */
public class SearchCacheRequest extends BroadcastRequest<SearchCacheRequest> {

    /**
     * Not sent to the shards; the shard request carries only the search request.
     */
    private SearchLock searchLock;
    private SearchRequest searchRequest;

    public SearchCacheRequest(String... indices) {
        super(indices);
    }

    /**
     * Reads after the broadcast fields of the superclass and in the same order writeTo writes, so
     * the two must change together.
     */
    public SearchCacheRequest(StreamInput in) throws IOException {
        super(in);
        this.searchLock = new SearchLock(in);
        this.searchRequest = new SearchRequest(in);
    }

    public SearchLock getSearchLock() {
        return searchLock;
    }

    public void setSearchLock(SearchLock searchLock) {
        this.searchLock = searchLock;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // Both checks run, so a request missing both fields reports two errors.
        if (searchLock == null) {
            validationException = ValidateActions.addValidationError("search lock is missing", validationException);
        }
        if (searchRequest == null) {
            validationException = ValidateActions.addValidationError("search request is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Calls writeTo on both fields directly, so it expects a request that passed validate.
        super.writeTo(out);
        searchLock.writeTo(out);
        searchRequest.writeTo(out);
    }

    /**
     * The part of the request sent to one locked shard.
     */
    public static class ShardRequest extends BroadcastShardRequest {

        private final SearchRequest searchRequest;

        /**
         * Takes the shard routing but keeps only its shard id, and shares the parent's search
         * request by reference.
         */
        public ShardRequest(ShardRouting shard, SearchCacheRequest request) {
            super(shard.shardId(), request);
            this.searchRequest = request.getSearchRequest();
        }

        public ShardRequest(StreamInput in) throws IOException {
            super(in);
            this.searchRequest = new SearchRequest(in);
        }

        public SearchRequest getSearchRequest() {
            return searchRequest;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            searchRequest.writeTo(out);
        }
    }
}
