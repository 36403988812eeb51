/*
 * Holds one precomputed distinct count as a long, possibly null, and presents it as an
 * Elasticsearch single-value numeric metric. The count travels between nodes through doWriteTo and
 * the stream constructor, which read and write the same optional long in the same order. It is
 * rendered as a lone value field, and value() turns a missing count into NaN.
 */
package io.siren.federate.connector.query.aggregation.result;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.aggregations.AggregationReduceContext;
import org.elasticsearch.search.aggregations.AggregatorReducer;
import org.elasticsearch.search.aggregations.metrics.InternalNumericMetricsAggregation;

public class CardinalityAggregation extends InternalNumericMetricsAggregation.SingleValue {

    public static String NAME = "connector-cardinality-aggregation";

    /**
     * Boxed so an absent count can be kept; writeOptionalLong carries the null across the wire.
     */
    final private Long value;

    public CardinalityAggregation(String name, Long value, Map<String, Object> metaData) {
        super(name, DocValueFormat.RAW, metaData);
        this.value = value;
    }

    public CardinalityAggregation(StreamInput in) throws IOException {
        // The false argument tells the base constructor not to read a format, matching doWriteTo,
        // which writes none.
        super(in, false);
        value = in.readOptionalLong();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeOptionalLong(value);
    }

    @Override
    protected AggregatorReducer getLeaderReducer(AggregationReduceContext reduceContext, int size) {
        throw new ElasticsearchException("Not implemented");
    }

    @Override
    protected boolean mustReduceOnSingleInternalAgg() {
        // Returning false lets the framework pass a lone instance through without a reduce step.
        return false;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder contentBuilder, Params params) throws IOException {
        contentBuilder.field(org.elasticsearch.search.aggregations.Aggregation.CommonFields.VALUE.getPreferredName(), value);
        return contentBuilder;
    }

    @Override
    public double value() {
        // A null count is reported as NaN because a primitive double can't hold null.
        return value == null ? Double.NaN : value;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
