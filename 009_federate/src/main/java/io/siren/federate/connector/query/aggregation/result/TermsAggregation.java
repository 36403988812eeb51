/*
 * Renders terms buckets from a connector in the Elasticsearch terms response shape, a buckets
 * array whose entries hold a key, an optional key_as_string, doc_count and nested
 * sub-aggregations. Only the bucket list travels between nodes, written as named writeables and
 * read back by the stream constructor.
 */
package io.siren.federate.connector.query.aggregation.result;

import io.siren.federate.connector.aggregation.ConnectorBucket;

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

public class TermsAggregation extends InternalAggregation {

    public static String NAME = "connector-terms";

    final private List<ConnectorBucket> buckets;

    public TermsAggregation(String name, List<ConnectorBucket> buckets, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
    }

    /**
     * The bucket list is the only payload after the base fields, mirroring doWriteTo.
     */
    public TermsAggregation(StreamInput in) throws IOException {
        super(in);
        buckets = in.readNamedWriteableCollectionAsList(ConnectorBucket.class);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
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
        // Both counters are emitted as constant zeros, so the output never reports a count error
        // or documents left outside the returned buckets.
        contentBuilder.field("doc_count_error_upper_bound", 0);
        contentBuilder.field("sum_other_doc_count", 0);

        contentBuilder.startArray("buckets");
        for (ConnectorBucket bucket : buckets) {
            contentBuilder.startObject();

            contentBuilder.field("key", bucket.getKey());
            // A null string leaves key_as_string out, so such buckets print only key.
            String key_as_string = bucket.getKeyAsString();
            if (key_as_string != null) {
                contentBuilder.field("key_as_string", key_as_string);
            }
            contentBuilder.field("doc_count", bucket.getValue());

            for (Map.Entry<String, InternalAggregation> entry : bucket.getSubAggregations().entrySet()) {
                // Sub-aggregations render under their own names inside the bucket object, after
                // doc_count.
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
