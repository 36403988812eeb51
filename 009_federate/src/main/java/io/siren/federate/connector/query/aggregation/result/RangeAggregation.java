/*
 * Renders numeric range buckets from a connector in the Elasticsearch range response shape, as an
 * object keyed by bucket key or as an array. Every bucket is cast to RangeBucket, so the list must
 * hold only that type. Unbounded sides are detected by non-finite bounds and omitted. The keyed
 * flag precedes the buckets on the wire, and the stream constructor reads them in that order.
 */
package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.aggregation.RangeBucket;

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

public class RangeAggregation extends InternalAggregation {

    public static final String NAME = "connector-range";

    /**
     * Boxed yet written with writeBoolean and tested with if, so it must not be null.
     */
    final private Boolean keyed;
    final private List<ConnectorBucket> buckets;

    public RangeAggregation(String name, List<ConnectorBucket> buckets, Boolean keyed, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
        this.keyed = keyed;
    }

    public RangeAggregation(StreamInput in) throws IOException {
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
        if (keyed) {
            contentBuilder.startObject("buckets");
        } else {
            contentBuilder.startArray("buckets");
        }

        for (ConnectorBucket base_bucket : buckets) {
            RangeBucket bucket = (RangeBucket) base_bucket;

            if (keyed) {
                // Keyed mode uses the bucket key as the member name, so keys must be Strings.
                contentBuilder.field((String) bucket.getKey());
            }

            contentBuilder.startObject();
            // A non-finite bound, such as an infinite or NaN lower end, is left out; a range up to
            // 10 with an infinite start prints only to: 10.0.
            if (Double.isFinite(bucket.getFrom())) {
                contentBuilder.field("from", bucket.getFrom());
            }

            if (Double.isFinite(bucket.getTo())) {
                contentBuilder.field("to", bucket.getTo());
            }

            contentBuilder.field("doc_count", base_bucket.getValue());

            for (Map.Entry<String, InternalAggregation> entry : base_bucket.getSubAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, EMPTY_PARAMS);
            }

            // Unkeyed buckets here carry no key field, so an array entry is identified only by its
            // bounds.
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
