/*
 * Base for tasks that search one shard through an Elasticsearch SearchContext. Callers set the
 * shard, types, query, context id and optional runtime mappings before initialize. initialize
 * opens a SearchContext from those values and parses the query into it. Subclasses read the
 * protected fields directly during execution, and release closes the context before the superclass
 * releases.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.CancellableShardTaskContext;
import io.siren.federate.core.task.TimeLimitedTask;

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

public abstract class ShardSearchTask extends TimeLimitedTask<CancellableShardTaskContext> {
    protected org.elasticsearch.search.SearchServiceInternals searchService;

    // Scope
    protected ShardId shardId;
    protected String[] indices;
    protected String[] types;

    // Query
    protected QueryBuilder query;
    protected Map<String,Object> runtimeMappings;

    // Search Context
    protected ShardSearchContextId contextId;
    protected SearchContext searchContext;
    protected SearchShardTask searchTask;

    protected Logger logger;

    public ShardSearchTask(String jobId) {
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
    public void initialize(CancellableShardTaskContext taskContext) {
        super.initialize(taskContext);
        // The logger is created here, so it is null until initialize has run.
        logger = Loggers.getLogger(getClass(), shardId);
        searchService = taskContext.searchContext;
        searchTask = taskContext.getTask();
        // Must come last, because it uses searchTask, set just above, and the values given to the
        // setters.
        searchContext = createSearchContext(taskContext);
    }

    private SearchContext createSearchContext(CancellableShardTaskContext taskContext) {
        // The request carries the current time and an empty alias filter.
        ShardSearchRequest shardSearchRequest = new ShardSearchRequest(shardId, types, System.currentTimeMillis(), AliasFilter.EMPTY);

        // Runtime mappings are attached only when non-null and non-empty.
        if (Objects.nonNull(this.runtimeMappings) && !this.runtimeMappings.isEmpty()) {
            shardSearchRequest.source(SearchSourceBuilder.searchSource().runtimeMappings(this.runtimeMappings));
        }

        ReaderContext readerContext = taskContext.searchContext.a(contextId);
        SearchContext searchContext = taskContext.searchContext.a(readerContext, shardSearchRequest, searchTask, true);
        try {
            // If parsing or preProcess throws, the context is closed before rethrowing. The field
            // is not assigned yet, so release would not close it.
            searchContext.parsedQuery(searchContext.getSearchExecutionContext().toQuery(this.query));
            searchContext.preProcess();
        } catch (Throwable t) {
            closeSearchContext(searchContext);
            throw t;
        }
        return searchContext;
    }

    protected DataId getDataInputId() {
        // Uses the first data input; an empty array throws ArrayIndexOutOfBoundsException.
        return getDataInputs()[0];
    }

    @Override
    public void release() {
        try {
            // finally makes sure super.release runs even if closing the context throws.
            closeSearchContext(searchContext);
        } finally {
            super.release();
        }
    }

    private void closeSearchContext(SearchContext searchContext) {
        // The null check covers a release before initialize, or after a failed one.
        if (searchContext != null) {
            searchContext.close();
        }
    }

    public void setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.runtimeMappings = runtimeMappings;
    }
}
