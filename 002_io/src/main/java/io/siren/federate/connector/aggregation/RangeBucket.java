/*
 * A numeric range bucket that holds its DoubleRange, optional double bounds, a key, a value and
 * sub-aggregations. It writes them to a stream in a fixed field order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class RangeBucket extends Bucket {

   public static final String RANGE_BUCKET_NAME = "connector-range-bucket";

   private final DoubleRange range;
   /**
    * These bounds are boxed so that either one can be null, and writeTo sends them with
    * writeOptionalDouble.
    */
   private final Double from;
   private final Double to;

   public RangeBucket(DoubleRange range, Double from, Double to, Object key, Object value, Map<String, InternalAggregation> subAggregations) {
          super(key, value, null, subAggregations);
          this.range = range;
          this.from = from;
          this.to = to;
   }   

   public Double getFrom() {
     return this.from;
   }

   public Double getTo() {
     return this.to;
   }

   public DoubleRange getRange() {
      return range;
   }

   @Override
   public void writeTo(StreamOutput out) throws IOException {
     // The wire order is range, key, value, from, to and then the sub-aggregation map, and any
     // reader must follow it exactly.
     range.writeTo(out);
     out.writeGenericValue(getKey());
     out.writeGenericValue(getValue());
     out.writeOptionalDouble(from);
     out.writeOptionalDouble(to);
     out.writeMap(getSubAggregations(),
      (stream, key) -> stream.writeString(key),
      (stream, value) -> stream.writeNamedWriteable(value));
   }

   @Override
   public String getWriteableName() {
    // This name identifies the bucket as a named writeable and differs from the other bucket
    // names, so each bucket type keeps its own entry.
    return RANGE_BUCKET_NAME;
   }

}
