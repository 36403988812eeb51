package io.siren.federate.core.index.query;

/**
 * Cache that a shard search context keeps for the lifetime of a scroll. Its users only hand it
 * over through the context; they read nothing from it.
 */
public interface ScrollCache {
}
