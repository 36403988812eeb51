/*
 * A date-range bucket that keeps the DateRange it came from, optional numeric and formatted
 * bounds, a key, a value and sub-aggregations. It writes all of them to a stream in a fixed order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateRangeBucket extends Bucket {

   public static final String DATE_RANGE_BUCKET_NAME = "connector-daterange-bucket";

   private final DateRange dateRange;
   private final String fromAsString;
   private final String toAsString;
   private final Long from;
   private final Long to;

   public DateRangeBucket(DateRange dateRange, Long from, Long to, String fromAsString, String toAsString, Object key,
         Object value, Map<String, InternalAggregation> subAggregations) {
          // The bounds are boxed and may be null, because writeTo sends them through the optional
          // writers.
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
     return this.from;
   }

   public Long getTo() {
     return this.to;
   }

   public String getFromAsString() {
     return this.fromAsString;
   }

   public String getToAsString() {
     return this.toAsString;
   }

   @Override
   public void writeTo(StreamOutput out) throws IOException {
      // The DateRange writes itself first, and the key, value, bounds and sub-aggregations follow,
      // so whatever reads this stream must consume the fields in exactly this order.
      dateRange.writeTo(out);
      out.writeGenericValue(getKey());
      out.writeGenericValue(getValue());
      // Each optional write puts a presence flag before the value, which lets a missing bound or
      // formatted string pass as null.
      out.writeOptionalLong(from);
      out.writeOptionalLong(to);
      out.writeOptionalString(fromAsString);
      out.writeOptionalString(toAsString);
      out.writeMap(getSubAggregations(),
        (stream, key) -> stream.writeString(key),
        (stream, value) -> stream.writeNamedWriteable(value));
   }

   @Override
   public String getWriteableName() {
      return DATE_RANGE_BUCKET_NAME;
   }

}
