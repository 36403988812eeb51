/*
 * Supplies an int hash for a shard; FederateQueryShardContext derives it from its shard id.
 */
package org.elasticsearch.action.search;

@FunctionalInterface
public interface ShardHashProvider {
    int getShardHashCode();
}
