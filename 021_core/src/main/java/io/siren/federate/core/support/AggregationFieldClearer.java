/*
 * Sets two private fields of Elasticsearch builders to null by reflection: the aggregations of a
 * SearchSourceBuilder and the metadata of an aggregation builder. Both Field handles are looked up
 * once, when the class is initialized, through ReflectionUtils.getField. If either field is
 * missing, the class fails to initialize, rather than each call failing later.
 */
package io.siren.federate.core.support;

import java.lang.reflect.Field;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Utility to clear fields of search source and aggregation builders
 */
public class AggregationFieldClearer {

    private AggregationFieldClearer() {
    }

    private static final Field aggregationsField
            = ReflectionUtils.getField(SearchSourceBuilder.class, "aggregations");

    private static final Field metadataField
            = ReflectionUtils.getField(AbstractAggregationBuilder.class, "metadata");


    /**
     * Clear the aggregations field
     */
    public static void clearAggregations(SearchSourceBuilder builder) {
        // The write goes through Unsafe at the field's offset, and the previous value that
        // getAndSetObject swaps out is discarded.
        ReflectionUtils.getAndSetObject(aggregationsField, builder, null);
    }

    /**
     * Clear the metadata field
     */
    public static void clearMetadata(AggregationBuilder agg) {
        ReflectionUtils.getAndSetObject(metadataField, agg, null);
    }

}
