/*
 * Holds one numeric metric value from a connector, with an optional preformatted string, as an
 * Elasticsearch single-value numeric metric. Both fields are optional on the wire and are written
 * and read in the same order, value then string. Rendering prints whole numbers as longs, so 42.0
 * appears as 42, and adds value_as_string only when a string was given.
 */
package io.siren.federate.connector.query.aggregation.result;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.aggregations.AggregationReduceContext;
import org.elasticsearch.search.aggregations.AggregatorReducer;
import org.elasticsearch.search.aggregations.metrics.InternalNumericMetricsAggregation;

public class NumericValueAggregation extends InternalNumericMetricsAggregation.SingleValue {

    public static String NAME = "connector-numeric-aggregation";

    private final Double value;
    private final String valueAsString;

    public NumericValueAggregation(String name, Double value, @Nullable String valueAsString, Map<String, Object> metaData) {
        super(name, DocValueFormat.RAW, metaData);
        this.value = value;
        this.valueAsString = valueAsString;
    }

    /**
     * Convenience form with no string, so rendering emits no value_as_string.
     */
    public NumericValueAggregation(String name, Double value, Map<String, Object> metaData) {
        this(name, value, null, metaData);
    }

    public NumericValueAggregation(StreamInput in) throws IOException {
        // The false flag keeps the base constructor from reading a format, matching doWriteTo,
        // which writes none.
        super(in, false);
        value = in.readOptionalDouble();
        valueAsString = in.readOptionalString();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeOptionalDouble(value);
        out.writeOptionalString(valueAsString);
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
    public XContentBuilder doXContentBody(XContentBuilder contentBuilder, Params params) throws IOException {
        // A null value is written as an explicit null field.
        if (value == null) {
            contentBuilder.field(org.elasticsearch.search.aggregations.Aggregation.CommonFields.VALUE.getPreferredName(), value);
        } else if (Math.rint(value) == value && value >= Long.MIN_VALUE && value < Long.MAX_VALUE) {
            // Output the value as a long if we can
            contentBuilder.field(org.elasticsearch.search.aggregations.Aggregation.CommonFields.VALUE.getPreferredName(), value.longValue());
        } else {
            // Fractional values and values outside the long range, such as 2.5 or 1e19, keep their
            // double form; NaN also lands here because rint(NaN) never equals NaN, and infinity
            // fails the upper bound check.
            contentBuilder.field(org.elasticsearch.search.aggregations.Aggregation.CommonFields.VALUE.getPreferredName(), value);
        }
        if (valueAsString != null) {
            contentBuilder.field(org.elasticsearch.search.aggregations.Aggregation.CommonFields.VALUE_AS_STRING.getPreferredName(), valueAsString);
        }
        return contentBuilder;
    }

    @Override
    public double value() {
        // A null value reads as NaN.
        return value == null ? Double.NaN : value;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
