package io.siren.federate.core.io.collector;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;

/**
 * Collector manager whose TupleCollectors work
 * with a given list of Search Shards.
 *
 */
public interface SearchShardCollectorManager extends TupleCollectorManager {

	/**
	 * The factory calls this with shards built from the search shard targets in the collector
	 * settings.
	 */
	void setSearchShards(GroupShardsIterator<ShardIterator> searchShards);

	GroupShardsIterator<ShardIterator> getSearchShards();

}
