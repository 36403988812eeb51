/*
 * Collector manager whose output goes to a settable group of search shard iterators instead of a
 * list of nodes.
 */
package io.siren.federate.core.io.upload;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;

public interface ShardTupleCollectorManager extends TupleCollectorManager {

    void setSearchShards(GroupShardsIterator<ShardIterator> searchShards);

    GroupShardsIterator<ShardIterator> getSearchShards();
}
