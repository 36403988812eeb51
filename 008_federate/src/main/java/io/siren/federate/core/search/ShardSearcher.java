/*
 * Holds one searcher acquired from a shard's reader context and wraps it in a ContextIndexSearcher
 * that uses the same query cache and caching policy. From this searcher it builds a
 * SearchExecutionContext for a shard request, returned together with the index reader's segment
 * leaves. Closing releases the acquired searcher and then the wrapper.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.action.search.cache.SearchCacheRequest;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.util.SearchResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.internal.ContextIndexSearcher;
import org.elasticsearch.search.internal.ReaderContext;

/**
 * A wrapper around disposable Elasticsearch readers for shard segment.
 */
public class ShardSearcher implements AutoCloseable {

    private final ReaderContext readerContext;
    private final Engine.Searcher searcher;
    private final ContextIndexSearcher indexSearcher;

    public ShardSearcher(final ReaderContext readerContext,
                         final ReaderContextLookup searchService) throws IOException {
        this.readerContext = readerContext;
        // The searcher is acquired on construction and held until close(), so each instance must
        // be closed to release it.
        searcher = readerContext.acquireSearcher("search");
        indexSearcher = new ContextIndexSearcher(
                searcher.getIndexReader(),
                searcher.getSimilarity(),
                searcher.getQueryCache(),
                searcher.getQueryCachingPolicy(),
                true
        );
    }

    public SearchResult<SearchExecutionContext, List<LeafReaderContext>> createExecutionContext(
            final SearchCacheRequest.ShardRequest searchRequest) {
        List<LeafReaderContext> leaves = indexSearcher.getIndexReader().leaves();
        // The execution context uses shard request index 0, a time supplier that always returns 0,
        // no cluster alias and no runtime mappings.
        SearchExecutionContext searchExecutionContext = readerContext.indexService().newSearchExecutionContext(
                searchRequest.shardId().id(),
                0,
                indexSearcher,
                () -> 0L,
                null,
                Collections.emptyMap()
        );

        return SearchResult.of(searchExecutionContext, leaves);
    }

    @Override
    public void close() {
        // The wrapper is closed even when closing the acquired searcher throws.
        try {
            if (searcher != null) {
                searcher.close();
            }
        } finally {
            if (indexSearcher != null) {
                indexSearcher.close();
            }
        }
    }
}
