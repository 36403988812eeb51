package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.RangeBucket;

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
 * Date range result. With keyed true, buckets render as an object whose field names are the bucket
 * keys; otherwise as an array with the key written inside each bucket.
 */
public class DateRangeAggregation extends InternalAggregation {

    public static final String NAME = "connector-date-range";

    final private Boolean keyed;
    final private List<AggregationBucket> buckets;

    public DateRangeAggregation(String name, List<AggregationBucket> buckets, Boolean keyed, Map<String, Object> metaData) {
        super(name, new ArrayList<>(), metaData);
        this.buckets = buckets;
        this.keyed = keyed;
    }

    public DateRangeAggregation(StreamInput in) throws IOException {
        super(in);
        // Order must match doWriteTo: keyed flag first, then buckets. keyed must be non-null,
        // since it is written and tested as a primitive boolean.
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
            // Every bucket here must be a RangeBucket, otherwise the cast throws
            // ClassCastException.
            RangeBucket bucket = (RangeBucket) base_bucket;

            // In keyed mode the key names the bucket object that follows, so it must be a String.
            if (keyed) {
                contentBuilder.field((String) bucket.key());
            }

            contentBuilder.startObject();
            // An open-ended range omits the missing bound instead of writing null; the same holds
            // for the string forms.
            if (bucket.from() != null) {
                contentBuilder.field("from", bucket.from());
            }

            if (bucket.to() != null) {
                contentBuilder.field("to", bucket.to());
            }

            if (bucket.fromAsString() != null) {
                contentBuilder.field("from_as_string", bucket.fromAsString());
            }

            if (bucket.toAsString() != null) {
                contentBuilder.field("to_as_string", bucket.toAsString());
            }

            contentBuilder.field("doc_count", base_bucket.docCount());

            for (Map.Entry<String, InternalAggregation> entry : base_bucket.subAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, EMPTY_PARAMS);
            }

            // In array mode the key goes last, after the sub-aggregations.
            if (!keyed) {
                contentBuilder.field("key", bucket.key());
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
