/*
 * Opens a Lucene searcher on a shard's reader context and builds a search execution context from
 * it, together with the index reader's leaf segments. The constructor acquires the searcher, so
 * each instance must be closed to release it.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.codec.SearchResult;
import io.siren.federate.core.action.cache.ShardRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.internal.ContextIndexSearcher;
import org.elasticsearch.search.internal.ReaderContext;

public class ShardSearchContext implements AutoCloseable {
  private final ReaderContext readerContext;
  private final Engine.Searcher searcher;
  private final ContextIndexSearcher indexSearcher;

  public ShardSearchContext(ReaderContext readerContext,
                            org.elasticsearch.search.SearchServiceInternals searchService) throws IOException {
    this.readerContext = readerContext;

    // Acquired here and held until close, so every execution context built from this object reads
    // the same point-in-time view.
    this.searcher = readerContext.acquireSearcher("search");
    this.indexSearcher = new ContextIndexSearcher(searcher.getIndexReader(),
            searcher.getSimilarity(),
            searcher.getQueryCache(),
            searcher.getQueryCachingPolicy(),
            searchService.a());
  }

  public SearchResult<SearchExecutionContext, List<LeafReaderContext>> buildExecutionContext(ShardRequest.Request request) {
    List<LeafReaderContext> leaves = indexSearcher.getIndexReader().leaves();
    // The shard request index is 0, the time supplier always returns 0, and no cluster alias or
    // runtime mappings are passed.
    SearchExecutionContext searchExecutionContext = readerContext.indexService().newSearchExecutionContext(
            request.shardId().id(),
            0,
            indexSearcher,
            () -> 0L,
            null,
            Collections.emptyMap());
    return SearchResult.of(searchExecutionContext, leaves);
  }

  @Override
  public void close() {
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
