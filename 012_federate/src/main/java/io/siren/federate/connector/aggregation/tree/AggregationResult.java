/*
 * Holds one node's output: the aggregation result, plus the buckets that nested aggregations are
 * attached to. The aggregation is filled in after construction, and buckets can be appended
 * several times. Callers read and change the same bucket list through getBuckets.
 */
package io.siren.federate.connector.aggregation.tree;

import io.siren.federate.connector.aggregation.ConnectorBucket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.search.aggregations.InternalAggregation;

/**
 * Captures an aggregation together with buckets used for sub-aggregations.
 */
public class AggregationResult {

    /**
     * Stays null until setAggregation is called, which is why this field is not final.
     */
    private InternalAggregation aggregation;

    private final List<ConnectorBucket> buckets;

    public AggregationResult() {
        buckets = new ArrayList<>();
    }

    public InternalAggregation getAggregation() {
        return aggregation;
    }

    void setAggregation(final InternalAggregation aggregation) {
        this.aggregation = aggregation;
    }

    /**
     * Returns the field itself, not a copy, so changes made to it or to its buckets show up in
     * this result.
     */
    public List<ConnectorBucket> getBuckets() {
        return buckets;
    }

    void addBuckets(final Collection<ConnectorBucket> buckets) {
        this.buckets.addAll(buckets);
    }
}
