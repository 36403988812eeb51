package io.siren.federate.connector.aggregation.histogram;

import io.siren.federate.connector.query.aggregation.AggregationBucket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.search.aggregations.InternalAggregation;

/**
 * Result of one executed aggregation. aggregation stays null until setAggregation is called.
 */
public class AggregationResult {

	private final List<AggregationBucket> buckets;
	private InternalAggregation aggregation;
	
	public AggregationResult() {
		this.buckets = new ArrayList<AggregationBucket>();
		this.aggregation = null;
	}
	
	public InternalAggregation aggregation() {
		return aggregation;
	}
	
	void setAggregation(InternalAggregation aggregation) {
		this.aggregation = aggregation;
	}

	/**
	 * Returns the live list, so callers attach sub-aggregations to these buckets in place.
	 */
	public List<AggregationBucket> buckets() {
		return buckets;
	}
	
	void addBuckets(Collection<AggregationBucket> buckets) {
		this.buckets.addAll(buckets);
	}
}
