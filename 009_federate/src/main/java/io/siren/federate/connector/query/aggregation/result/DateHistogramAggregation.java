/*
 * Carries date histogram buckets from a connector and renders them in the Elasticsearch
 * date_histogram response shape. Each bucket key is an epoch value printed both raw and, through
 * DateKeyFormatter, as a string built from the stored pattern and time zone. Only the pattern and
 * zone strings are serialized, and the formatter is rebuilt from them after reading. doWriteTo and
 * the stream constructor must therefore keep timezone, pattern and buckets in the same order. Each
 * bucket's sub-aggregations are rendered inside that bucket's object.
 */
package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.query.DateKeyFormatter;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.AggregationReduceContext;
import org.elasticsearch.search.aggregations.AggregatorReducer;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateHistogramAggregation extends InternalAggregation {

    public static final String NAME = "connector-date-histogram";

    /**
     * Built from pattern and timezone in both constructors and never serialized itself.
     */
    final private DateTimeFormatter formatter;

    final private String timezone;
    final private String pattern;
    final private List<ConnectorBucket> buckets;

    public DateHistogramAggregation(String name, List<ConnectorBucket> buckets, String pattern, String timezone, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
        // ofPattern and ZoneId.of throw on an invalid pattern or zone id, so a bad value fails
        // here at construction.
        this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of(timezone));
        this.timezone = timezone;
        this.pattern = pattern;
    }

    public DateHistogramAggregation(StreamInput in) throws IOException {
        super(in);
        timezone = in.readString();
        pattern = in.readString();
        buckets = in.readNamedWriteableCollectionAsList(ConnectorBucket.class);
        // Must come after timezone and pattern are read, because it depends on both.
        formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of(timezone));
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(timezone);
        out.writeString(pattern);
        out.writeNamedWriteableCollection(buckets);
    }

    @Override
    protected AggregatorReducer getLeaderReducer(AggregationReduceContext reduceContext, int size) {
        throw new ElasticsearchException("Not implemented");
    }

    @Override
    protected boolean mustReduceOnSingleInternalAgg() {
        return false;
    }

    @Override
    public Object getProperty(List<String> list) {
        throw new ElasticsearchException("Not implemented");
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder contentBuilder, Params params) throws IOException {
        contentBuilder.startArray("buckets");
        for (ConnectorBucket bucket : buckets) {
            contentBuilder.startObject();

            contentBuilder.field("key", bucket.getKey());
            // The key is cast to a long epoch value; the same key is emitted raw under key and
            // formatted here with the stored zone and formatter.
            contentBuilder.field("key_as_string", DateKeyFormatter.format((long) bucket.getKey(), timezone, formatter));
            contentBuilder.field("doc_count", bucket.getValue());

            for (Map.Entry<String, InternalAggregation> entry : bucket.getSubAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, InternalAggregation.EMPTY_PARAMS);
            }
            contentBuilder.endObject();
        }
        contentBuilder.endArray();

        return contentBuilder;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
