/*
 * Holds a searcher acquired from a shard's reader context for the life of the session, and builds
 * the execution context that queries need against it. The contexts and leaves built here come from
 * that searcher, so they must be used before close releases it.
 */
package io.siren.federate.core.search.session;

import io.siren.federate.connector.Tuple;
import io.siren.federate.core.action.internal.shard.ShardQueryAction;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.internal.ContextIndexSearcher;
import org.elasticsearch.search.internal.ReaderContext;

public class ShardSearchSession implements AutoCloseable {
    private final ReaderContext context;
    private final Engine.Searcher searcher;
    private final ContextIndexSearcher indexSearcher;


    public ShardSearchSession(final ReaderContext readerContext, final org.elasticsearch.search.SearchServiceInternals searchServiceAccessor) throws IOException {
        this.context = readerContext;
        // Acquiring a searcher pins the current index reader until close releases it.
        this.searcher = readerContext.acquireSearcher("search");
        this.indexSearcher = new ContextIndexSearcher(this.searcher.getIndexReader(), this.searcher.getSimilarity(), this.searcher.getQueryCache(), this.searcher.getQueryCachingPolicy(),
                searchServiceAccessor.a_4());
    }


    public Tuple<SearchExecutionContext, List<LeafReaderContext>> buildExecutionContext(final ShardQueryAction.Request request) {
        final List<LeafReaderContext> leaves = this.indexSearcher.getIndexReader().leaves();

        // The context uses the shard number from the request, request index 0, a current time
        // fixed at 0, no cluster alias and no runtime mappings.
        final SearchExecutionContext searchExecutionContext = this.context.indexService().newSearchExecutionContext(request.shardId()
                .id(), 0, this.indexSearcher, () -> 0L, null, Collections.<String, Object>emptyMap());

        return Tuple.tuple(searchExecutionContext, leaves);
    }


    @Override
    public void close() {
        // The finally block closes the wrapping searcher even when closing the engine searcher
        // throws.
        try {
            if (this.searcher != null) {
                this.searcher.close();
            }
        } finally {
            if (this.indexSearcher != null) {
                this.indexSearcher.close();
            }
        }
    }

}
