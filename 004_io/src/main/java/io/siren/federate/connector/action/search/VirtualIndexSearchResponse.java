/*
 * Carries one data source's search result together with start and stop timestamps and an optional
 * query-plan map. writeTo and the stream constructor agree on the field order: optional
 * SearchResponse, data source id, start, stop, then the optional explanation map. toXContent
 * renders only the timing and the plan under an object keyed by the data source id, and leaves the
 * hits out. empty() builds a zero-hit placeholder.
 */
package io.siren.federate.connector.action.search;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.SearchHits;
import org.apache.lucene.search.TotalHits;

public class VirtualIndexSearchResponse extends ActionResponse implements ToXContentFragment {

    /**
     * Becomes the object key in toXContent. The full constructor rejects null, but the setter does
     * not.
     */
    private String datasourceId;
    private SearchResponse searchResponse;
    /**
     * Their difference is passed to new TimeValue(long), which reads it as milliseconds. For
     * example, start 1000 and stop 1250 give took 250ms.
     */
    private long startTimestamp, stopTimestamp;
    private Map<String, Object> explanation;

    public VirtualIndexSearchResponse(StreamInput in) throws IOException {
        super(in);
        // Presence flag written by writeOptionalWriteable. When it is false, the response has no
        // SearchResponse.
        boolean hasSearchResponse = in.readBoolean();
        if (hasSearchResponse) {
            searchResponse = new SearchResponse(in);
        } else {
            searchResponse = null;
        }
        datasourceId = in.readString();
        startTimestamp = in.readLong();
        stopTimestamp = in.readLong();
        // A false flag means no plan was sent, so explanation stays null.
        explanation = in.readBoolean() ?
                in.readGenericMap() : null;
    }

    public VirtualIndexSearchResponse(String datasourceId,
                                      SearchResponse searchResponse,
                                      @Nullable Map<String, Object> explanation,
                                      long startTimestamp,
                                      long stopTimestamp) {
        // Unlike the setters, this constructor throws NullPointerException for a null id or search
        // response.
        this.datasourceId = Objects.requireNonNull(datasourceId);
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
        this.searchResponse = Objects.requireNonNull(searchResponse);
        this.explanation = explanation;
    }

    public void setDatasourceId(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setExplanation(Map<String, Object> explanation) {
        this.explanation = explanation;
    }

    public Map<String, Object> getExplanation() {
        return explanation;
    }

    public long getDurationMillis() {
        // The result is not clamped. With start 500 and stop 200, it returns -300.
        return stopTimestamp - startTimestamp;
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    public void setSearchResponse(SearchResponse searchResponse) {
        this.searchResponse = searchResponse;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Opens an object keyed by datasourceId, so each data source gets its own field. As a
        // fragment, it expects the caller to have an enclosing object already open.
        builder.startObject(datasourceId);
        builder.startObject(Fields.TIMESTAMP);
        builder.field(Fields.START_IN_MILLIS, startTimestamp);
        builder.field(Fields.STOP_IN_MILLIS, stopTimestamp);
        // humanReadableField always writes took_in_millis as the raw number. It adds took as a
        // readable string such as 250ms only when the builder is set to human-readable output.
        builder.humanReadableField(Fields.TOOK + "_in_millis", Fields.TOOK, new TimeValue(getDurationMillis()));
        builder.endObject();
        if (explanation != null) {
            // The query_plan key is left out entirely when there is no explanation.
            builder.field(Fields.QUERY_PLAN, explanation);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // writeOptionalWriteable writes a presence flag and then the response, matching the
        // readBoolean check in the stream constructor.
        out.writeOptionalWriteable(searchResponse);
        out.writeString(datasourceId);
        out.writeLong(startTimestamp);
        out.writeLong(stopTimestamp);
        // Flag then map, mirroring how the stream constructor reads explanation.
        if (explanation != null) {
            out.writeBoolean(true);
            out.writeGenericMap(explanation);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * Key names used only by toXContent.
     */
    static final class Fields {
        static final String TOOK = "took";
        static final String QUERY_PLAN = "query_plan";
        static final String TIMESTAMP = "timestamp";
        static final String START_IN_MILLIS = "start_in_millis";
        static final String STOP_IN_MILLIS = "stop_in_millis";
    }

    public static VirtualIndexSearchResponse empty() {
        // A zero-hit SearchResponse with the total counted exactly as 0, not timed out, no shard
        // failures and empty cluster info.
        SearchResponse wrapped = new SearchResponse(SearchHits.empty(new TotalHits(0, TotalHits.Relation.EQUAL_TO), 0),
                null, null, false, false, null, 0, null, 1, 1, 1, 0, new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY);
        // No plan and both timestamps 0, so getDurationMillis returns 0 and toXContent shows took
        // 0.
        return new VirtualIndexSearchResponse("", wrapped, null, 0, 0);
    }
}
