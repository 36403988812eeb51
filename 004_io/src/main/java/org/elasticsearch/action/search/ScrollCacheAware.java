/*
 * Implemented by contexts that may carry a scroll cache; the Optional is empty when none is set.
 */
package org.elasticsearch.action.search;

import java.util.Optional;

import io.siren.federate.core.index.query.ScrollCache;

@FunctionalInterface
public interface ScrollCacheAware {
    Optional<ScrollCache> getScrollCache();
}
