/*
 * Implemented by contexts that expose a per-shard hash, which staged tuple lookups use as a path
 * part.
 */
package org.elasticsearch.action.search;

@FunctionalInterface
public interface ShardHashAware {
    int getShardHash();
}
