/*
 * Holds the shard, query and context settings of a search project task and turns them into an
 * Elasticsearch SearchContext on start. The setters must be called before start. start then sets
 * the logger, search service and shard task, and builds the search context that subclasses search
 * with. close releases that context, then the base task.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.task2.ShardTaskContext;
import io.siren.federate.core.task2.TimeLimitedTask;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;

/**
 * Common base for search project tasks
 */
public abstract class SearchProjectTaskBase extends TimeLimitedTask<ShardTaskContext> {

    protected org.elasticsearch.search.SearchServiceInternals searchService;
    protected ShardId shardId;
    protected String[] indices;
    protected String[] types;
    /**
     * Parsed into a Lucene query against this shard only inside createSearchContext.
     */
    protected QueryBuilder query;
    protected ShardSearchContextId contextId;
    protected SearchContext searchContext;
    protected SearchShardTask task;
    protected Logger logger;

    public SearchProjectTaskBase(String jobId) {
        super(jobId);
    }

    public void setShardId(ShardId shardId) {
        this.shardId = shardId;
    }

    public void setIndices(String[] indices) {
        this.indices = indices;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setContextId(ShardSearchContextId contextId) {
        this.contextId = contextId;
    }

    @Override
    public void start(ShardTaskContext taskContext) {
        super.start(taskContext);
        logger = Loggers.getLogger(getClass(), shardId);
        searchService = taskContext.searchWrapper;
        // task must be set before the search context is built, since createSearchContext passes it
        // along.
        task = taskContext.getFederateTask();
        searchContext = createSearchContext(taskContext);
    }

    private SearchContext createSearchContext(ShardTaskContext taskContext) {
        // Request for this shard and types, stamped with the current time and with no alias
        // filtering.
        ShardSearchRequest shardSearchRequest = new ShardSearchRequest(shardId,
                types, System.currentTimeMillis(), AliasFilter.EMPTY);

        ReaderContext readerContext = taskContext.searchWrapper.a(contextId, shardSearchRequest);

        SearchContext searchContext = taskContext.searchWrapper.a(
                readerContext, shardSearchRequest, task, true);
        try {
            // The parsed query is attached before preProcess is called on the context.
            searchContext.parsedQuery(searchContext.getSearchExecutionContext().toQuery(query));
            searchContext.preProcess();
            return searchContext;
        } catch (Throwable t) {
            // On failure the context just created is closed before rethrowing, because the
            // searchContext field is not yet assigned and close would not see it.
            closeSearchContext(searchContext);
            throw t;
        }
    }

    protected DataId getOutputBlock() {
        // Assumes at least one output block; an empty array throws ArrayIndexOutOfBoundsException.
        return getOutputBlocks()[0];
    }

    @Override
    public void close() {
        try {
            closeSearchContext(searchContext);
        } finally {
            super.close();
        }
    }

    private void closeSearchContext(SearchContext searchContext) {
        // Null when start failed before the context was built, or when close runs without start.
        if (searchContext != null) {
            searchContext.close();
        }
    }
}
