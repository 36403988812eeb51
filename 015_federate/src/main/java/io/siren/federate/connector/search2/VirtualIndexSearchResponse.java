/*
 * Carries one datasource's search result over the transport layer and renders its timing and query
 * plan as an XContent fragment. The wrapped SearchResponse is serialized but left out of
 * toXContent. The stream constructor and writeTo share a fixed field order: optional search
 * response, datasource id, start, stop, optional explanation map. empty() supplies a placeholder
 * result with no hits.
 */
package io.siren.federate.connector.search2;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class VirtualIndexSearchResponse extends ActionResponse implements ToXContentFragment {

    private String datasourceId;
    private long startTimestamp; // when the query started, in millis
    private long stopTimestamp; // when the query ended, in millis
    private Map<String, Object> explanation;
    private SearchResponse searchResponse;

    /**
     * Each boolean flag marks whether the value after it is present. A false flag leaves that
     * field null.
     */
    public VirtualIndexSearchResponse(final StreamInput in) throws IOException {
        super(in);
        if (in.readBoolean()) {
            this.searchResponse = new SearchResponse(in);
        } else {
            this.searchResponse = null;
        }
        datasourceId = in.readString();
        startTimestamp = in.readLong();
        stopTimestamp = in.readLong();
        explanation = in.readBoolean() ? in.readGenericMap() : null;
    }

    /**
     * Passing a null datasourceId or searchResponse throws NullPointerException here. The
     * explanation may be null and is then left out of both the output and the stream.
     */
    public VirtualIndexSearchResponse(final String datasourceId, final SearchResponse searchResponse,
            @Nullable final Map<String, Object> explanation, final long startTimestamp,
            final long stopTimestamp) {
        this.datasourceId = Objects.requireNonNull(datasourceId);
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
        this.searchResponse = Objects.requireNonNull(searchResponse);
        this.explanation = explanation;
    }

    public void setDatasourceId(final String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setStartTimestamp(final long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setStopTimestamp(final long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public void setExplanation(final Map<String, Object> explanation) {
        this.explanation = explanation;
    }

    public Map<String, Object> getExplanation() {
        return explanation;
    }

    /**
     * Derived from the two timestamps: start 1000 and stop 1250 give 250. It can be negative if
     * stop is set before start.
     */
    public long getTookInMillis() {
        return stopTimestamp - startTimestamp;
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    public void setSearchResponse(final SearchResponse searchResponse) {
        this.searchResponse = searchResponse;
    }

    /**
     * Writes an object keyed by the datasource id that holds a timestamp object and, when present,
     * query_plan. humanReadableField always writes took_in_millis and adds the readable took only
     * when the builder is in human-readable mode.
     */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject(datasourceId);
        builder.startObject(ResponseFieldNames.TIMESTAMP);
        builder.field(ResponseFieldNames.START_IN_MILLIS, startTimestamp);
        builder.field(ResponseFieldNames.STOP_IN_MILLIS, stopTimestamp);
        builder.humanReadableField("took_in_millis", ResponseFieldNames.TOOK, new TimeValue(getTookInMillis()));
        builder.endObject();
        if (explanation != null) {
            builder.field(ResponseFieldNames.QUERY_PLAN, explanation);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // writeOptionalWriteable writes a presence flag before the value, which the constructor
        // reads with readBoolean.
        out.writeOptionalWriteable(searchResponse);
        out.writeString(datasourceId);
        out.writeLong(startTimestamp);
        out.writeLong(stopTimestamp);
        // Writes the explanation flag by hand, in the same position where the constructor checks
        // it.
        if (explanation != null) {
            out.writeBoolean(true);
            out.writeGenericMap(explanation);
        } else {
            out.writeBoolean(false);
        }
    }

    static final class ResponseFieldNames {
        static final String TOOK = "took";
        static final String QUERY_PLAN = "query_plan";
        static final String TIMESTAMP = "timestamp";
        static final String START_IN_MILLIS = "start_in_millis";
        static final String STOP_IN_MILLIS = "stop_in_millis";
    }

    /**
     * Zero hits with an exact total relation, no shard failures and both timestamps at zero, so
     * getTookInMillis reports 0 and the output has no query_plan.
     */
    public static VirtualIndexSearchResponse empty() {
        final SearchResponse wrapped = new SearchResponse(SearchHits.empty(new TotalHits(0, TotalHits.Relation.EQUAL_TO), 0),
                null, null, false, false, null, 0, null, 1, 1, 1, 0L, new ShardSearchFailure[0],
                SearchResponse.Clusters.EMPTY);
        return new VirtualIndexSearchResponse("", wrapped, null, 0L, 0L);
    }
}
