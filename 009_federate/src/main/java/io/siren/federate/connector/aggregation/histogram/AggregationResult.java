/*
 * Collects the output of one aggregation query: the buckets it produced and the Elasticsearch
 * aggregation built from them. Only classes in this package can fill it, through the
 * package-private setters. The bucket list is returned live, so callers can attach
 * sub-aggregations to its buckets.
 */
package io.siren.federate.connector.aggregation.histogram;

import io.siren.federate.connector.aggregation.ConnectorBucket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.search.aggregations.InternalAggregation;

public class AggregationResult {

	private final List<ConnectorBucket> buckets;
	private InternalAggregation aggregation;
	
	public AggregationResult() {
		this.buckets = new ArrayList<ConnectorBucket>();
		this.aggregation = null;
	}
	
	public InternalAggregation aggregation() {
		return aggregation;
	}
	
	void setAggregation(InternalAggregation aggregation) {
		this.aggregation = aggregation;
	}

	public List<ConnectorBucket> buckets() {
		return buckets;
	}
	
	void addBuckets(Collection<ConnectorBucket> buckets) {
		this.buckets.addAll(buckets);
	}
}
