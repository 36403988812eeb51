/*
 * Wraps a range-aggregation range together with its from and to bounds as strings, which are read
 * back from the range's own JSON rendering. An absent bound stays null. The stream constructor
 * reads the range, from and to in the same order writeTo writes them, so the two have to change
 * together.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.math.BigDecimal;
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

public class DateRange implements Writeable {

    private final RangeAggregator.Range range;
    private final String from;
    private final String to;

    public DateRange(final RangeAggregator.Range range) {
        this.range = range;
        try {
            final XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            // The parsed map is read at its top level for the bound fields, because the range
            // renders itself as one complete object.
            range.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            final Map<String, Object> parsed = XContentHelper
                .convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            // Each bound may be a string or a number in the parsed map, or absent. A number is kept
            // in plain decimal form, e.g. 1.6E12 gives "1600000000000", and an absent bound
            // becomes null.
            from = asString(parsed.get(RangeAggregator.Range.FROM_FIELD.getPreferredName()));
            to = asString(parsed.get(RangeAggregator.Range.TO_FIELD.getPreferredName()));
        } catch (final IOException e) {
            throw new ElasticsearchParseException("Could not parse range {}", e, range.toString());
        }
    }

    /**
     * A Number goes through its own toString first, so trailing decimals survive: the double 5.0
     * gives "5.0" and the integer 42 gives "42". Anything else is cast to String, and null stays
     * null.
     */
    private static String asString(Object bound) {
        return bound instanceof Number number ? new BigDecimal(number.toString()).toPlainString() : (String) bound;
    }

    public DateRange(final StreamInput in) throws IOException {
        // Reads in writeTo's order: the range, then the optional from string, then the optional to
        // string.
        range = new RangeAggregator.Range(in);
        from = in.readOptionalString();
        to = in.readOptionalString();
    }

    public RangeAggregator.Range getRange() {
        return range;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        range.writeTo(out);
        out.writeOptionalString(from);
        out.writeOptionalString(to);
    }
}
