/*
 * Renders numeric histogram buckets from a connector as an array in the Elasticsearch histogram
 * response shape, each entry holding its key, doc_count and nested sub-aggregations. Serialization
 * covers only the bucket list, written as named writeables and read back by the stream
 * constructor. Keys are printed as they are, with no string form.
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

public class HistogramAggregation extends InternalAggregation {

    public static String NAME = "connector-histogram";

    final private List<ConnectorBucket> buckets;

    public HistogramAggregation(String name, List<ConnectorBucket> buckets, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
    }

    public HistogramAggregation(StreamInput in) throws IOException {
        super(in);
        // readNamedWriteableCollectionAsList resolves each bucket by its writeable name, so the
        // reader needs the same bucket types registered as the writer used.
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
        // Returning false lets the framework keep a single instance as it is, without a reduce
        // step.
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
            contentBuilder.field("doc_count", bucket.getValue());

            for (Map.Entry<String, InternalAggregation> entry : bucket.getSubAggregations().entrySet()) {
                // Sub-aggregations render with empty params rather than the params passed to this
                // method.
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
