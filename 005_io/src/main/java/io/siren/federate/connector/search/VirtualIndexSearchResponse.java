/*
 * Carries the result of one virtual index search: the wrapped SearchResponse, the datasource id,
 * start and stop timestamps, and an optional query plan map. writeTo and the stream constructor
 * share one field order, and each optional part is preceded by a presence flag. toXContent renders
 * only the timing and the plan, inside an object keyed by the datasource id; the hits are not
 * included. The setters let a caller fill or change fields after construction. empty() gives a
 * result with no hits for callers that need one.
 */
package io.siren.federate.connector.search;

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
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class VirtualIndexSearchResponse extends ActionResponse implements ToXContentFragment {

  /**
   * Keys used by toXContent under the datasource object.
   */
  static final class Fields {

    static final String TOOK = "took";
    static final String QUERY_PLAN = "query_plan";
    static final String TIMESTAMP = "timestamp";
    static final String START_IN_MILLIS = "start_in_millis";
    static final String STOP_IN_MILLIS = "stop_in_millis";
  }

  private String datasourceId;
  private SearchResponse searchResponse;
  private long startTimestamp;
  private long stopTimestamp;
  private Map<String, Object> explanation;

  /**
   * Reads a flag then the SearchResponse, as written by writeOptionalWriteable, then the id, both
   * timestamps and a flag-prefixed generic map.
   */
  public VirtualIndexSearchResponse(final StreamInput in) throws IOException {
    super(in);
    if (in.readBoolean()) {
      this.searchResponse = new SearchResponse(in);
    } else {
      this.searchResponse = null;
    }
    this.datasourceId = in.readString();
    this.startTimestamp = in.readLong();
    this.stopTimestamp = in.readLong();
    this.explanation = in.readBoolean() ? in.readGenericMap() : null;

  }

  /**
   * The datasource id and search response must not be null, or a NullPointerException is thrown. A
   * null explanation only drops query_plan from the output.
   */
  public VirtualIndexSearchResponse(
      final String datasourceId,
      final SearchResponse searchResponse,
      final @Nullable Map<String, Object> explanation,
      final long startTimestamp,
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
    return this.explanation;
  }

  /**
   * For example, start 1000 and stop 1250 give 250; nothing checks the order, so a stop before the
   * start gives a negative value.
   */
  public long getTookInMillis() {
    return this.stopTimestamp - this.startTimestamp;
  }

  public SearchResponse getSearchResponse() {
    return this.searchResponse;
  }

  public void setSearchResponse(final SearchResponse searchResponse) {
    this.searchResponse = searchResponse;
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
    builder.startObject(this.datasourceId);
    builder.startObject(Fields.TIMESTAMP);
    builder.field(Fields.START_IN_MILLIS, this.startTimestamp);
    builder.field(Fields.STOP_IN_MILLIS, this.stopTimestamp);
    // Always writes took_in_millis as a number; humanReadableField also writes took as formatted
    // text when the builder has human output enabled.
    builder.humanReadableField("took_in_millis", Fields.TOOK, new TimeValue(getTookInMillis()));
    builder.endObject();
    if (this.explanation != null) {
      builder.field(Fields.QUERY_PLAN, this.explanation);
    }
    builder.endObject();
    return builder;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    // The order here must match the stream constructor field for field.
    out.writeOptionalWriteable(this.searchResponse);
    out.writeString(this.datasourceId);
    out.writeLong(this.startTimestamp);
    out.writeLong(this.stopTimestamp);
    if (this.explanation != null) {
      out.writeBoolean(true);
      out.writeGenericMap(this.explanation);
    } else {
      out.writeBoolean(false);
    }
  }

  /**
   * Builds a result with zero hits, total relation EQUAL_TO and no shard failures.
   */
  public static VirtualIndexSearchResponse empty() {
    final SearchResponse wrapped = new SearchResponse(
        SearchHits.empty(new TotalHits(0, TotalHits.Relation.EQUAL_TO), 0),
        null,
        null,
        false,
        false,
        null,
        0,
        null,
        1,
        1,
        1,
        0,
        new ShardSearchFailure[0],
        SearchResponse.Clusters.EMPTY);
    // Empty id and zero timestamps, so getTookInMillis is 0 and query_plan is omitted.
    return new VirtualIndexSearchResponse("", wrapped, null, 0, 0);
  }
}
