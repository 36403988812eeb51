/*
 * A bucket that also carries a pair of long bounds. It writes its key, value, both bounds and its
 * named sub-aggregations to a stream in one fixed order.
 */
package io.siren.federate.connector.aggregation;

import io.siren.federate.connector.Pair;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class DateHistogramRangeBucket extends Bucket {

   public static final String DATE_HISTOGRAM_RANGE_BUCKET_NAME = "connector-date-histogram-range-bucket";

   private final Pair<Long,Long> range;

   public DateHistogramRangeBucket(Pair<Long, Long> range, Object key, Object value, Map<String, InternalAggregation> subAggregations) {
          super(key, value, null, subAggregations);
          this.range = range;
   }   

   public Pair<Long, Long> getRange() {
      return range;
   }

   @Override
   public void writeTo(StreamOutput out) throws IOException {
      out.writeGenericValue(getKey());
      out.writeGenericValue(getValue());
      // Both bounds are unboxed through writeLong, so neither end of the range may be null when
      // the bucket is written, unlike the optional bounds of the other bucket types.
      out.writeLong((Long)range.first());
      out.writeLong((Long)range.second());
      // Sub-aggregations go out as a map with string keys and named-writeable values, so the
      // concrete aggregation type can be resolved by name when read.
      out.writeMap(getSubAggregations(),
      (stream, key) -> stream.writeString(key),
      (stream, value) -> stream.writeNamedWriteable(value));
   }

   @Override
   public String getWriteableName() {
      // This name identifies the bucket as a named writeable, so it must stay distinct from the
      // other bucket names.
      return DATE_HISTOGRAM_RANGE_BUCKET_NAME;
   }

}
