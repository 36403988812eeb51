/*
 * Removes every aggregation from a SearchSourceBuilder by writing null straight into its private
 * aggregations field through Unsafe-based field access.
 */
package io.siren.federate.core.util;

import java.lang.reflect.Field;

import org.elasticsearch.search.builder.SearchSourceBuilder;

public class AggregationsReset {

  private static final Field AGGREGATIONS_FIELD = Reflect.getField(SearchSourceBuilder.class, "aggregations");

  public static void clearAggregations(SearchSourceBuilder builder) {
    Reflect.getAndSetField(AGGREGATIONS_FIELD, builder, null);
  }

}
