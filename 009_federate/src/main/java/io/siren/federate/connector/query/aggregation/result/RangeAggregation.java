package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.DoubleRangeBucket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.InternalAggregation;

/**
 * Numeric range result. keyed renders buckets as an object named by each key, otherwise as an
 * array. Unlike the date variant, bounds are doubles and non-keyed buckets carry no key field.
 */
public class RangeAggregation extends InternalAggregation {

    public static final String NAME = "connector-range";

    final private Boolean keyed;
    final private List<AggregationBucket> buckets;

    public RangeAggregation(String name, List<AggregationBucket> buckets, Boolean keyed, Map<String, Object> metaData) {
        super(name, new ArrayList<>(), metaData);
        this.buckets = buckets;
        this.keyed = keyed;
    }

    public RangeAggregation(StreamInput in) throws IOException {
        super(in);
        // Order must match doWriteTo: keyed flag, then buckets. keyed must be non-null, as it is
        // written and tested as a primitive boolean.
        keyed = in.readBoolean();
        buckets = in.readNamedWriteableList(AggregationBucket.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeBoolean(keyed);
        out.writeNamedWriteableList(buckets);
    }

    @Override
    public InternalAggregation doReduce(List<InternalAggregation> list, ReduceContext reduceContext) {
        throw new ElasticsearchException("Not implemented");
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

        for (AggregationBucket base_bucket : buckets) {
            // Every bucket must be a DoubleRangeBucket or the cast throws.
            DoubleRangeBucket bucket = (DoubleRangeBucket) base_bucket;

            // In keyed mode the key names the bucket object, so it must be a String.
            if (keyed) {
                contentBuilder.field((String) bucket.key());
            }

            contentBuilder.startObject();
            // A non-finite bound (infinite or NaN) marks an open end and is left out; e.g. from =
            // -Infinity, to = 100.0 writes only "to": 100.0.
            if (Double.isFinite(bucket.from())) {
                contentBuilder.field("from", bucket.from());
            }

            if (Double.isFinite(bucket.to())) {
                contentBuilder.field("to", bucket.to());
            }

            contentBuilder.field("doc_count", base_bucket.docCount());

            for (Map.Entry<String, InternalAggregation> entry : base_bucket.subAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, EMPTY_PARAMS);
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
