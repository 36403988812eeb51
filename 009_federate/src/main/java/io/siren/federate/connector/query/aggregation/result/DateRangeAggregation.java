/*
 * Renders date range buckets from a connector in the Elasticsearch date_range response shape,
 * either as an object keyed by bucket key or as an array. Every bucket in the list is cast to
 * DateRangeBucket, so callers must supply only that bucket type. Bounds and their string forms are
 * printed only when present, followed by doc_count and any sub-aggregations. The keyed flag and
 * the buckets are serialized in that order and read back in the same order.
 */
package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.aggregation.DateRangeBucket;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.AggregationReduceContext;
import org.elasticsearch.search.aggregations.AggregatorReducer;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateRangeAggregation extends InternalAggregation {

    public static final String NAME = "connector-date-range";

    /**
     * Boxed but written with writeBoolean and tested with if, so it must be non-null when
     * serialized or rendered.
     */
    final private Boolean keyed;
    final private List<ConnectorBucket> buckets;

    public DateRangeAggregation(String name, List<ConnectorBucket> buckets, Boolean keyed, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
        this.keyed = keyed;
    }

    public DateRangeAggregation(StreamInput in) throws IOException {
        super(in);
        keyed = in.readBoolean();
        buckets = in.readNamedWriteableCollectionAsList(ConnectorBucket.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeBoolean(keyed);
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
        // Keyed output is an object whose member names are bucket keys; unkeyed output is an array
        // of anonymous objects.
        if (keyed) {
            contentBuilder.startObject("buckets");
        } else {
            contentBuilder.startArray("buckets");
        }

        for (ConnectorBucket base_bucket : buckets) {
            DateRangeBucket bucket = (DateRangeBucket) base_bucket;

            if (keyed) {
                // In keyed mode the key becomes the member name, so it must be a String or the
                // cast fails.
                contentBuilder.field((String) bucket.getKey());
            }

            contentBuilder.startObject();
            // Open-ended ranges leave from or to null, and the missing side is omitted rather than
            // printed as null.
            if (bucket.getFrom() != null) {
                contentBuilder.field("from", bucket.getFrom());
            }

            if (bucket.getTo() != null) {
                contentBuilder.field("to", bucket.getTo());
            }

            if (bucket.getFromAsString() != null) {
                contentBuilder.field("from_as_string", bucket.getFromAsString());
            }

            if (bucket.getToAsString() != null) {
                contentBuilder.field("to_as_string", bucket.getToAsString());
            }

            contentBuilder.field("doc_count", base_bucket.getValue());

            for (Map.Entry<String, InternalAggregation> entry : base_bucket.getSubAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, EMPTY_PARAMS);
            }

            if (!keyed) {
                // Unkeyed buckets carry their key as a field instead, written after doc_count and
                // the sub-aggregations.
                contentBuilder.field("key", bucket.getKey());
            }
            contentBuilder.endObject();
        }

        if (keyed) {
            contentBuilder.endObject();
        } else {
            contentBuilder.endArray();
        }

        return contentBuilder;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
