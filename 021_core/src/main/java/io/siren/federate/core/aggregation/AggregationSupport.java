package io.siren.federate.core.aggregation;

import io.siren.federate.core.support.ReflectionUtils;

import java.lang.reflect.Field;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Changes aggregation builders in place, where Elasticsearch offers no setter.
 */
public final class AggregationSupport {

    /**
     * The sub-aggregations of an aggregation builder, which it only lets callers add to.
     */
    private static final Field FACTORIES_BUILDER_FIELD = ReflectionUtils.getField(AggregationBuilder.class, "factoriesBuilder");

    private AggregationSupport() {
    }

    /**
     * Drops the sub-aggregations of a rewritten aggregation, keeping its pipeline aggregations, so
     * that the rewritten sub-aggregations can be added to it.
     */
    public static void finishRewrite(AggregationBuilder aggregation) {
        AggregatorFactories.Builder factories = AggregatorFactories.builder();
        for (PipelineAggregationBuilder pipeline : aggregation.getPipelineAggregations()) {
            factories.addPipelineAggregator(pipeline);
        }
        ReflectionUtils.getAndSetObject(FACTORIES_BUILDER_FIELD, aggregation, factories);
    }

    /**
     * Replaces the aggregations of the search source.
     */
    public static void setAggregations(SearchSourceBuilder source, AggregatorFactories.Builder aggregations) {
        source.aggregationsBuilder(aggregations);
    }
}
