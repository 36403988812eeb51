/*
 * Static helpers that inspect an Elasticsearch aggregation builder. They read its nested
 * sub-aggregations and pipeline aggregations by reflection on AggregationBuilder's
 * factoriesBuilder field. They classify it as metric or bucket by its concrete builder class. They
 * pull its "meta" map by rendering the builder to JSON and parsing it back. The methods share no
 * state and may be called in any order, and reflection or parse failures surface as Elasticsearch
 * exceptions that carry the aggregation name.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;

public class AggregationHelper {

    /**
     * Returns the non-pipeline sub-aggregations held in the builder's AggregatorFactories.Builder.
     * A failed field lookup or read is rethrown as an ElasticsearchException whose message carries
     * the aggregation name.
     */
    public static Collection<AggregationBuilder> getSubAggregations(final AggregationBuilder aggregationBuilder) {
        try {
            // The factories builder is not exposed, so it is read through reflection
            final Field factoriesBuilder = AggregationBuilder.class.getDeclaredField("factoriesBuilder");
            // The get call below would throw IllegalAccessException if access checks were left in
            // place.
            factoriesBuilder.setAccessible(true);
            return ((AggregatorFactories.Builder) factoriesBuilder.get(aggregationBuilder)).getAggregatorFactories();
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            throw new ElasticsearchException("Could not get sub aggregations from aggregation {}.", e,
                aggregationBuilder.getName());
        }
    }

    /**
     * Takes the same reflective path as getSubAggregations but returns the pipeline aggregations
     * of the same factories builder. Both methods look the field up by the literal name
     * factoriesBuilder, so if that field were renamed both would fail with NoSuchFieldException,
     * wrapped here.
     */
    public static Collection<PipelineAggregationBuilder> getPipelineSubAggregations(
            final AggregationBuilder aggregationBuilder) {
        try {
            final Field factoriesBuilder = AggregationBuilder.class.getDeclaredField("factoriesBuilder");
            factoriesBuilder.setAccessible(true);
            return ((AggregatorFactories.Builder) factoriesBuilder.get(aggregationBuilder))
                .getPipelineAggregatorFactories();
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            throw new ElasticsearchException("Could not get pipeline sub aggregations from aggregation {}.", e,
                aggregationBuilder.getName());
        }
    }

    /**
     * True only for cardinality, sum, max, min and avg builders, subclasses included since the
     * checks use instanceof. Any other builder, and null, gives false.
     */
    public static boolean isMetricAggregation(final AggregationBuilder aggregationBuilder) {
        boolean result = false;
        if (aggregationBuilder instanceof CardinalityAggregationBuilder
                || aggregationBuilder instanceof SumAggregationBuilder
                || aggregationBuilder instanceof MaxAggregationBuilder
                || aggregationBuilder instanceof MinAggregationBuilder
                || aggregationBuilder instanceof AvgAggregationBuilder) {
            result = true;
        }
        return result;
    }

    /**
     * True only for terms, date histogram, histogram, filter, range and date range builders,
     * subclasses included. Any other builder, and null, gives false, so a builder can be neither
     * metric nor bucket.
     */
    public static boolean isBucketAggregation(final AggregationBuilder aggregationBuilder) {
        boolean result = false;
        if (aggregationBuilder instanceof TermsAggregationBuilder ||
                aggregationBuilder instanceof DateHistogramAggregationBuilder ||
                aggregationBuilder instanceof HistogramAggregationBuilder ||
                aggregationBuilder instanceof FilterAggregationBuilder ||
                aggregationBuilder instanceof RangeAggregationBuilder ||
                aggregationBuilder instanceof DateRangeAggregationBuilder) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the aggregation's "meta" map, or null when the rendered builder has no "meta" key.
     * For example, a terms aggregation named byUser renders as
     * {"byUser":{"meta":{...},"terms":{...}}}, so the map is looked up first under the name and
     * then under meta.
     */
    public static Map<String, Object> getMetadata(final AggregationBuilder aggregationBuilder) {
        try {
            final XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            // The builder's toXContent writes a named field rather than a whole object, so the
            // surrounding start and end calls are needed for the output to parse as a JSON object
            // keyed by the aggregation name.
            jsonBuilder.startObject();
            aggregationBuilder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            jsonBuilder.endObject();
            // The true flag keeps key order in the parsed map, and only v2, the map itself, is
            // used.
            final Map<String, Object> parsed = XContentHelper
                .convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            final Map<String, Object> agg = (Map<String, Object>) parsed.get(aggregationBuilder.getName());
            if (!agg.containsKey("meta")) {
                return null;
            }
            return (Map<String, Object>) agg.get("meta");
        } catch (final IOException e) {
            throw new ElasticsearchParseException("Could not parse metadata from aggregation {}", e,
                aggregationBuilder.getName());
        }
    }
}
