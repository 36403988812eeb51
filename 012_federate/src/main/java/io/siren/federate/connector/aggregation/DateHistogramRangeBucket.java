/*
 * A connector bucket that also carries a pair of long bounds for a date histogram interval and has
 * no key string. writeTo writes key, value, the pair's first then second long, then the
 * sub-aggregations, and any reading code has to follow that order.
 */
package io.siren.federate.connector.aggregation;

import io.siren.federate.connector.Pair;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateHistogramRangeBucket extends ConnectorBucket {

    public static final String DATE_HISTOGRAM_RANGE_BUCKET_NAME = "connector-date-histogram-range-bucket";
    private final Pair<Long, Long> range;

    public DateHistogramRangeBucket(final Pair<Long, Long> range, final Object key,
            final Object value, final Map<String, InternalAggregation> subAggregations) {
        super(key, value, null, subAggregations);
        this.range = range;
    }

    public Pair<Long, Long> getRange() {
        return range;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeGenericValue(getKey());
        out.writeGenericValue(getValue());
        // Both members of the pair are unboxed to long here, so both must be non-null when the
        // bucket is written.
        out.writeLong(range.first().longValue());
        out.writeLong(range.second().longValue());
        out.writeMap(getSubAggregations(), (o, k) -> o.writeString(k), (o, v) -> o.writeNamedWriteable(v));
    }

    @Override
    public String getWriteableName() {
        return DATE_HISTOGRAM_RANGE_BUCKET_NAME;
    }

}
