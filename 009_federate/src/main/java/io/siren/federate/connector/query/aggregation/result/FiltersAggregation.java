/*
 * Renders filters-aggregation buckets from a connector as a keyed object in the Elasticsearch
 * filters response shape. Each bucket's doc_count and sub-aggregations are nested under that
 * bucket's key. Only the bucket list is serialized, and the stream constructor reads back exactly
 * that list.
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

public class FiltersAggregation extends InternalAggregation {

    public static final String NAME = "connector-filters";

    final private List<ConnectorBucket> buckets;

    public FiltersAggregation(String namedStorage, String name, List<ConnectorBucket> buckets, Map<String, Object> metaData) {
        super(name, metaData);
        this.buckets = buckets;
    }

    public FiltersAggregation(StreamInput in) throws IOException {
        super(in);
        // Buckets are read as named writeables, so every bucket type in the list must be
        // registered for deserialization.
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

        // Output is an object here, so every bucket key becomes a member name; each key must be a
        // String or the cast fails, and repeated keys would give the object duplicate names.
        contentBuilder.startObject("buckets");
        for (ConnectorBucket bucket : buckets) {
            contentBuilder.field((String) bucket.getKey());
            contentBuilder.startObject();
            contentBuilder.field("doc_count", bucket.getValue());

            // Each sub-aggregation renders itself under its own name inside the bucket's object,
            // after doc_count.
            for (Map.Entry<String, InternalAggregation> entry : bucket.getSubAggregations().entrySet()) {
                entry.getValue().toXContent(contentBuilder, EMPTY_PARAMS);
            }
            contentBuilder.endObject();
        }

        contentBuilder.endObject();
        return contentBuilder;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
