/*
 * Manager kind targeting search shards; the factory builds its shard iterators from the settings'
 * shard targets right after construction.
 */
package io.siren.federate.core.tuple.manager;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;

public interface ShardTupleCollectorManager extends TupleCollectorManagerBase {
    void setShardIterators(GroupShardsIterator<ShardIterator> shardIterators);

    GroupShardsIterator<ShardIterator> getShardIterators();
}
