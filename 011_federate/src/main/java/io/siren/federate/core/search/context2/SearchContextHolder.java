/*
 * Holds one searcher acquired from a reader context and a ContextIndexSearcher built over the same
 * reader, so any number of search execution contexts can be made over one view of the shard. close
 * releases both, and contexts made here rely on them staying open.
 */
package io.siren.federate.core.search.context2;

import io.siren.federate.connector.ExecutionContextWithLeaves;
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.search.SearchServiceAccessor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.internal.ContextIndexSearcher;
import org.elasticsearch.search.internal.ReaderContext;

public class SearchContextHolder implements AutoCloseable {

    private final ReaderContext readerContext;
    private final Engine.Searcher searcher;
    private final ContextIndexSearcher indexSearcher;

    public SearchContextHolder(ReaderContext readerContext, SearchServiceAccessor searchService) throws IOException {
        this.readerContext = readerContext;
        this.searcher = readerContext.acquireSearcher("search");
        this.indexSearcher = new ContextIndexSearcher(
                searcher.getIndexReader(),
                searcher.getSimilarity(),
                searcher.getQueryCache(),
                searcher.getQueryCachingPolicy(),
                searchService.isLowLevelCancellation());
    }

    public ExecutionContextWithLeaves<SearchExecutionContext,List<LeafReaderContext>> createSearchContext(ShardSearchRequest request) {
        List<LeafReaderContext> leaves = indexSearcher.getIndexReader().leaves();

        // Each call builds a fresh context for the request's shard. It uses a shard request index
        // of 0, the holder's searcher, the request's clock, no cluster alias and no runtime
        // mappings. The leaves come from that same reader.
        SearchExecutionContext searchExecutionContext = readerContext.indexService().
                newSearchExecutionContext(request.shardId().id(), 0, indexSearcher, request::nowInMillis, null, Collections.emptyMap());
        return ExecutionContextWithLeaves.of(searchExecutionContext, leaves);
    }

    @Override
    public void close() {
        // The finally block closes the index searcher even if closing the engine searcher throws.
        try {
            if (searcher != null) {
                searcher.close();
            }
        } finally {
            if(indexSearcher != null){
                indexSearcher.close();
            }
        }
    }
}
