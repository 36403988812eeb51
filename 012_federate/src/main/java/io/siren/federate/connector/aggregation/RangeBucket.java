/*
 * A connector bucket for a numeric range that keeps the source NumericRange and its Double bounds;
 * it has no key string. writeTo writes the range first, then key, value, from, to and the
 * sub-aggregations, and any reading code must follow that order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class RangeBucket extends ConnectorBucket {

    public static final String RANGE_BUCKET_NAME = "connector-range-bucket";
    private final NumericRange range;
    private final Double from;
    private final Double to;

    public RangeBucket(final NumericRange range, final Double from, final Double to, final Object key,
            final Object value, final Map<String, InternalAggregation> subAggregations) {
        super(key, value, null, subAggregations);
        this.range = range;
        this.from = from;
        this.to = to;
    }

    public Double getFrom() {
        return from;
    }

    public Double getTo() {
        return to;
    }

    public NumericRange getRange() {
        return range;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The NumericRange writes its own range and bounds first. The bucket's separate from and
        // to values follow after key and value, and either may be null.
        range.writeTo(out);
        out.writeGenericValue(getKey());
        out.writeGenericValue(getValue());
        out.writeOptionalDouble(from);
        out.writeOptionalDouble(to);
        out.writeMap(getSubAggregations(), (o, k) -> o.writeString(k), (o, v) -> o.writeNamedWriteable(v));
    }

    @Override
    public String getWriteableName() {
        return RANGE_BUCKET_NAME;
    }
}
