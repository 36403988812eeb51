package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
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

public class AggregationUtils {
    
    
    // Reads the non-public "factoriesBuilder" field of the aggregation builder through reflection.
    private static AggregatorFactories.Builder getFactoriesBuilder(AggregationBuilder builder) 
        throws PrivilegedActionException, IllegalAccessException{
        
        // setAccessible runs inside doPrivileged so that, under a security manager, the permission
        // check uses this class's permissions rather than those of its callers. A missing field
        // arrives as a PrivilegedActionException wrapping NoSuchFieldException. The field is
        // looked up again on every call.
        Field field = AccessController.doPrivileged((PrivilegedExceptionAction<Field>)() -> {
            Field field2 = AggregationBuilder.class.getDeclaredField("factoriesBuilder");
            field2.setAccessible(true);
            return field2;
         });
        return (AggregatorFactories.Builder) field.get(builder);
    }

    
    /**
     * Get the sub aggregations from the given aggregation builder.
     * @param builder the aggregation builder
     * @return the list of sub aggregations
     */
    public static Collection<AggregationBuilder> getSubAggregations(AggregationBuilder builder)
    {
        try {
            return getFactoriesBuilder(builder).getAggregatorFactories();
        } catch (PrivilegedActionException e) {
            // The wrapper is unwrapped so that the reported cause is the reflective failure
            // itself, such as NoSuchFieldException.
            throw new ElasticsearchException("Could not get sub aggregations from aggregation {}.", e.getCause(), builder.getName());
        } catch (IllegalAccessException e) {
            // Reached if reading the field is still refused after setAccessible.
            throw new ElasticsearchException("Could not get sub aggregations from aggregation {}.", e, builder.getName());
        }
    }
    
    /**
     * Get the pipeline sub aggregations from the given aggregation builder.
     * @param builder the aggregation builder
     * @return the list of pipeline sub aggregations
     */
    public static Collection<PipelineAggregationBuilder> getPipelineSubAggregations(AggregationBuilder builder)
    {               
        try {
            // Shares the reflective read with getSubAggregations, so it fails the same ways.
            return getFactoriesBuilder(builder).getPipelineAggregatorFactories();
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Could not get pipeline sub aggregations from aggregation {}.", e.getCause(), builder.getName());
        } catch (IllegalAccessException e) {
            throw new ElasticsearchException("Could not get pipeline sub aggregations from aggregation {}.", e, builder.getName());
        }
    }
    
    /**
     * Does the given aggregation builder represent a metric aggregation ?
     * @param builder the aggregation builder
     * @return true if the aggregation builder represents a metric aggregation, false otherwise
     */
    public static boolean isMetricAggregation(AggregationBuilder builder)
    {
        boolean result = false;
        // Only these five types count. Subclasses also match through instanceof, any other metric
        // type gives false, and null gives false.
        if (builder instanceof CardinalityAggregationBuilder ||
                builder instanceof SumAggregationBuilder ||
                builder instanceof MaxAggregationBuilder ||
                builder instanceof MinAggregationBuilder ||
                builder instanceof AvgAggregationBuilder) {
                result = true;                    
            }
        return result;
    }
    
    /**
     * Does the given aggregation builder represent a bucket aggregation ?
     * @param builder the aggregation builder
     * @return true if the aggregation builder represents a bucket aggregation, false otherwise
     */
    public static boolean isBucketAggregation(AggregationBuilder builder)
    {
        boolean result = false;
        // Only these six types count. Subclasses also match, null gives false, and no type is in
        // both this list and the metric list.
        if (builder instanceof TermsAggregationBuilder ||
                builder instanceof DateHistogramAggregationBuilder ||
                builder instanceof HistogramAggregationBuilder ||
                builder instanceof FilterAggregationBuilder ||
                builder instanceof RangeAggregationBuilder ||
                builder instanceof DateRangeAggregationBuilder) {
                result = true;               
            }
        return result;
    }
    
    /**
     * Get the "meta" section of the given aggregation builder, by serializing it to JSON.
     * @param builder the aggregation builder
     * @return the metadata, or null if the aggregation has none
     */
    public static Map<String, Object> getMetadata(AggregationBuilder builder)
    {
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            // toXContent writes the aggregation as a named field rather than a whole document, so
            // it needs an enclosing object to form valid JSON, e.g.
            // {"my_agg":{"terms":{...},"meta":{"k":"v"}}}.
            jsonBuilder.startObject();
            builder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            jsonBuilder.endObject();
            
            // ordered=true keeps the key order of the JSON. v2() is the parsed map and v1() is the
            // detected content type.
            final Map<String, Object> parsed = XContentHelper.convertToMap(
                  BytesReference.bytes(jsonBuilder), 
                  true, XContentType.JSON)
                  .v2();
            
            // The aggregation name is the only top-level key, so this yields the aggregation's own
            // body.
            final Map<String, Object> agg = (Map<String, Object>) parsed.get(builder.getName());
            // An aggregation without a "meta" section gives null, not an empty map.
            if (!agg.containsKey("meta")) {
                return null;
            } else {
                return (Map<String, Object>) agg.get("meta");
            }
            
        } catch (IOException e) {
            throw new ElasticsearchParseException("Could not parse metadata from aggregation {}", e, builder.getName());
        }
    }
 
 
}
