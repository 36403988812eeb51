/*
 * Wraps a range-aggregation range together with its numeric from and to bounds, which are read
 * back from the range's own JSON rendering. The stream constructor reads the range, from and to in
 * the same order that writeTo writes them, so the two have to change together.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregator;

public class NumericRange implements Writeable {

    private final RangeAggregator.Range range;
    private final Double from;
    private final Double to;

    public NumericRange(final RangeAggregator.Range range) {
        this.range = range;
        try {
            final XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            range.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            final Map<String, Object> parsed = XContentHelper
                .convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            // Each parsed bound is cast to Double, and an absent bound gives null. The
            // optional-double writes carry a null bound through the stream.
            from = (Double) parsed.get(RangeAggregator.Range.FROM_FIELD.getPreferredName());
            to = (Double) parsed.get(RangeAggregator.Range.TO_FIELD.getPreferredName());
        } catch (final IOException e) {
            throw new ElasticsearchParseException("Could not parse range {}", e, range.toString());
        }
    }

    public NumericRange(final StreamInput in) throws IOException {
        // Reads in writeTo's order: the range, then the optional from value, then the optional to
        // value.
        range = new RangeAggregator.Range(in);
        from = in.readOptionalDouble();
        to = in.readOptionalDouble();
    }

    public RangeAggregator.Range getRange() {
        return range;
    }

    public Double getFrom() {
        return from;
    }

    public Double getTo() {
        return to;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        range.writeTo(out);
        out.writeOptionalDouble(from);
        out.writeOptionalDouble(to);
    }
}
