/*
 * Pairs a bucket with the keyed filter it came from. It serializes the filter, the key, the value
 * and the sub-aggregations, in that order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

public class FiltersBucket extends Bucket {

   public static final String FILTERS_BUCKET_NAME = "connector-filters-bucket";

   private final FiltersAggregator.KeyedFilter filter;

   public FiltersBucket(FiltersAggregator.KeyedFilter filter, Object key, Object value, Map<String, InternalAggregation> subAggregations) {
      super(key, value, null, subAggregations);
      this.filter = filter;     
    }

  public FiltersAggregator.KeyedFilter getFilter() {
    return this.filter;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
     // The filter is written first and without a null check, so it must be set before the bucket
     // is sent.
     filter.writeTo(out);
     out.writeGenericValue(getKey());
     out.writeGenericValue(getValue());
     // Each sub-aggregation is written under its string name as a named writeable, so the reader
     // can rebuild the concrete aggregation type.
     out.writeMap(getSubAggregations(),
     (stream, key) -> stream.writeString(key),
     (stream, value) -> stream.writeNamedWriteable(value));    
  }

  @Override
  public String getWriteableName() {
    return FILTERS_BUCKET_NAME;
  }

}
