package io.siren.federate.core.index.query;

/**
 * A query of the current shard search whose result is held in the shard cache.
 */
public interface CachedQuery {
}
