/*
 * Implemented by contexts that expose the Lucene QueryCache that searches should use.
 */
package org.elasticsearch.action.search;

import org.apache.lucene.search.QueryCache;

@FunctionalInterface
public interface QueryCacheAware {
    QueryCache getQueryCache();
}
