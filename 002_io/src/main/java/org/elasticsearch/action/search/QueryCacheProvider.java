/*
 * Lets a context hand out the Lucene query cache it holds.
 */
package org.elasticsearch.action.search;

import org.apache.lucene.search.QueryCache;

@FunctionalInterface
public interface QueryCacheProvider {
    QueryCache getQueryCache();
}
