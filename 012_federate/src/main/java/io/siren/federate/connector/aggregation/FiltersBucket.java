/*
 * A connector bucket for one keyed filter of a filters aggregation, with no key string. writeTo
 * writes the keyed filter first, then key, value and the sub-aggregation map, and readers must
 * consume them in that order.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

public class FiltersBucket extends ConnectorBucket {

    public static final String FILTERS_BUCKET_NAME = "connector-filters-bucket";
    private final FiltersAggregator.KeyedFilter filter;

    public FiltersBucket(final FiltersAggregator.KeyedFilter filter, final Object key,
            final Object value, final Map<String, InternalAggregation> subAggregations) {
        super(key, value, null, subAggregations);
        this.filter = filter;
    }

    public FiltersAggregator.KeyedFilter getFilter() {
        return filter;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The keyed filter serializes itself, so its layout comes before the bucket's own fields.
        filter.writeTo(out);
        out.writeGenericValue(getKey());
        out.writeGenericValue(getValue());
        out.writeMap(getSubAggregations(), (o, k) -> o.writeString(k), (o, v) -> o.writeNamedWriteable(v));
    }

    @Override
    public String getWriteableName() {
        return FILTERS_BUCKET_NAME;
    }
}
