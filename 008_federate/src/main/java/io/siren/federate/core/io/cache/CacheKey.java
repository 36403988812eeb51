package io.siren.federate.core.io.cache;

import org.elasticsearch.common.io.stream.NamedWriteable;

/**
 * Key of a cached join result. Keys travel between nodes as named writeables.
 */
public interface CacheKey extends NamedWriteable {
}
