/*
 * Carries a search request and a start time to every shard of the given indices; the transport
 * action fans it out as one ShardRequest per shard, and each copies both values. Both values
 * travel over the wire. The top-level request writes the search request as optional and the shard
 * request writes it as required, so a shard request can only be built and sent once validate has
 * made sure the search request is there.
 */
package io.siren.federate.core.action.prefilter;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

/**
 * Asks every shard of the indices whether the query of a search request can match any of its
 * documents, to drop the indices that cannot before the search is planned.
 */
public class PrefilterRequest extends BroadcastRequest<PrefilterRequest> {

    /**
     * Required by validate; the shards read its source and indices, and the coordinating node
     * reads its preference.
     */
    private SearchRequest searchRequest;

    /**
     * The time the query is evaluated at, the same for every shard.
     */
    private long startTimeMillis = -1;

    public PrefilterRequest(String... indices) {
        super(indices);
    }

    /**
     * Reads the fields in the same order writeTo writes them, after the broadcast fields of the
     * superclass.
     */
    public PrefilterRequest(StreamInput in) throws IOException {
        super(in);
        this.searchRequest = in.readOptionalWriteable(SearchRequest::new);
        this.startTimeMillis = in.readLong();
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // Checked here because the shard side dereferences the search request without a null
        // check.
        if (searchRequest == null) {
            validationException = ValidateActions.addValidationError("search request is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(searchRequest);
        out.writeLong(startTimeMillis);
    }

    @Override
    public String getDescription() {
        // The search request itself is left out of the description; only the indices and the start
        // time show.
        return String.format("PrefilterRequest with {indices=%s, startTimeMillis=%s}", String.join(",", indices()), startTimeMillis);
    }

    /**
     * The part of the request sent to one shard.
     */
    public static class ShardRequest extends BroadcastShardRequest {

        private final SearchRequest searchRequest;
        private final long startTimeMillis;

        /**
         * Takes the parent's search request by reference, not as a copy.
         */
        public ShardRequest(ShardId shardId, PrefilterRequest request) {
            super(shardId, request);
            this.searchRequest = request.getSearchRequest();
            this.startTimeMillis = request.getStartTimeMillis();
        }

        public ShardRequest(StreamInput in) throws IOException {
            super(in);
            // Not optional, unlike the parent request, so writeTo must always have a search
            // request to write.
            this.searchRequest = new SearchRequest(in);
            this.startTimeMillis = in.readLong();
        }

        public SearchRequest getSearchRequest() {
            return searchRequest;
        }

        public long getStartTimeMillis() {
            return startTimeMillis;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            searchRequest.writeTo(out);
            out.writeLong(startTimeMillis);
        }
    }
}
