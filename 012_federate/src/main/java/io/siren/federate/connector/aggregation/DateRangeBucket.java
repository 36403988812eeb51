/*
 * A connector bucket for a date range that keeps the source DateRange plus long bounds and their
 * string forms; it has no key string. writeTo writes the date range first, then key, value, from,
 * to, the two bound strings and the sub-aggregations, in that order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateRangeBucket extends ConnectorBucket {

    public static final String DATE_RANGE_BUCKET_NAME = "connector-daterange-bucket";
    private final DateRange dateRange;
    private final String fromAsString;
    private final String toAsString;
    private final Long from;
    private final Long to;

    /**
     * The bounds and their string forms are stored as given. Any of them may be null, which the
     * optional writes in writeTo encode.
     */
    public DateRangeBucket(final DateRange dateRange, final Long from, final Long to,
            final String fromAsString, final String toAsString, final Object key,
            final Object value, final Map<String, InternalAggregation> subAggregations) {
        super(key, value, null, subAggregations);
        this.dateRange = dateRange;
        this.from = from;
        this.to = to;
        this.fromAsString = fromAsString;
        this.toAsString = toAsString;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

    public String getFromAsString() {
        return fromAsString;
    }

    public String getToAsString() {
        return toAsString;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The DateRange goes first with its own layout of range, from and to, and the bucket
        // fields follow it.
        dateRange.writeTo(out);
        out.writeGenericValue(getKey());
        out.writeGenericValue(getValue());
        out.writeOptionalLong(from);
        out.writeOptionalLong(to);
        out.writeOptionalString(fromAsString);
        out.writeOptionalString(toAsString);
        out.writeMap(getSubAggregations(), (o, k) -> o.writeString(k), (o, v) -> o.writeNamedWriteable(v));
    }

    @Override
    public String getWriteableName() {
        return DATE_RANGE_BUCKET_NAME;
    }

}
