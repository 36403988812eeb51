/*
 * Builds and owns a Lucene search context on one shard for a task that reads staged data. Callers
 * set the shard id, indices, query, context id and runtime mappings before `open`. `open` gets a
 * logger, the search service and the shard task from the `TaskContext`, then creates a
 * `SearchContext` on the reader registered under `contextId`. It parses and preprocesses the
 * query, and closes the context again if either step throws. `close` releases the search context
 * and then always runs the parent `close`, even when releasing fails. Subclasses read
 * `searchContext`, `query` and `shardId` only after `open`.
 */
package io.siren.federate.core.task.search;

import io.siren.federate.core.io.input.DataId;
import io.siren.federate.core.search.service.FederateSearchService;
import io.siren.federate.core.task.ReportingTask;
import io.siren.federate.core.task.TaskContext;

import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;

public abstract class AbstractShardSearchTask extends ReportingTask<TaskContext> {
    protected FederateSearchService dataStore;
    protected ShardId shardId;
    protected String[] indices;
    protected QueryBuilder query;
    protected Map<String, Object> runtimeMappings;
    protected ShardSearchContextId contextId;
    protected SearchContext searchContext;
    protected SearchShardTask shardTask;
    protected Logger logger;

    public AbstractShardSearchTask(String jobId) {
        super(jobId);
    }

    public void setShardId(ShardId shardId) {
        this.shardId = shardId;
    }

    public void setIndices(String[] indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setContextId(ShardSearchContextId contextId) {
        this.contextId = contextId;
    }

    @Override
    public void open(TaskContext context) {
        super.open(context);
        // The logger is keyed by `shardId`, so `setShardId` must be called before `open`.
        logger = Loggers.getLogger(getClass(), shardId);
        this.dataStore = context.searchService;
        // `shardTask` must be assigned before `createSearchContext`, which passes it to the search
        // service.
        shardTask = context.getSearchShardTask();
        searchContext = createSearchContext(context);
    }

    private SearchContext createSearchContext(TaskContext context) {
        // The request carries the current time and no alias filtering. A source is attached only
        // for a non-empty mappings map, so a null or empty map yields a request without one.
        ShardSearchRequest request = new ShardSearchRequest(shardId, System.currentTimeMillis(), AliasFilter.EMPTY);
        if (Objects.nonNull(runtimeMappings) && !runtimeMappings.isEmpty()) {
            request.source(SearchSourceBuilder.searchSource().runtimeMappings(runtimeMappings));
        }

        // Reuses the reader context already registered under `contextId` instead of opening a new
        // reader.
        ReaderContext reader = context.searchService.findReaderContext(contextId, request);
        SearchContext searchContext = context.searchService.createSearchContext(reader, request, shardTask, true);
        try {
            searchContext.parsedQuery(
                    searchContext.getSearchExecutionContext().toQuery(query)
            );
            searchContext.preProcess();
            return searchContext;
        } catch (Throwable t) {
            closeSearchContext(searchContext);
            throw t;
        }
    }

    protected DataId getFirstInput() {
        // Requires at least one input; an empty input array raises an index-out-of-bounds error
        // here.
        return getInputs()[0];
    }

    @Override
    public void close() {
        try {
            // `searchContext` is null if `open` failed before assignment or was never called;
            // `closeSearchContext` skips null.
            closeSearchContext(searchContext);
        } finally {
            super.close();
        }
    }

    private void closeSearchContext(SearchContext searchContext) {
        if (searchContext != null) {
            searchContext.close();
        }
    }

    public void setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.runtimeMappings = runtimeMappings;
    }

}
