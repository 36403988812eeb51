/*
 * Base for tasks that work on a single shard. The shard id, indices, types, query and context id
 * are set through setters before initialize. During initialize, it takes the search service and a
 * logger tagged with the shard id. The job name is the first output data id, and isContextActive
 * asks the search service whether a context's id is still live.
 */
package io.siren.federate.core.search2;

import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.search.SearchService;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TimeLimitedJob;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.SearchContext;

/**
 * This is a base class providing task functionality specific to underlying search shard.
 */
public abstract class ShardSearchTask extends TimeLimitedJob<TaskContext> {
    protected ShardId shardId;
    private SearchService contextManager;
    protected String[] indices;
    protected String[] types;
    protected QueryBuilder query;
    /**
     * Boxed, so it may be null when no context id was set.
     */
    protected Long contextId;
    protected Logger logger;

    /**
     * @param jobId Job id
     */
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

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
        this.contextManager = taskContext.searchService;
        // shardId must be set before initialize, since the logger is tagged with it here.
        logger = Loggers.getLogger(getClass(), taskContext.settings, shardId);
    }

    @Override
    protected DataId getJobName() {
        // Needs at least one output data id; an empty array throws ArrayIndexOutOfBoundsException.
        return getOutputDataIds()[0];
    }

    public boolean isContextActive(SearchContext searchContext) {
        if (searchContext != null) {
            // contextManager is only set in initialize, so this call needs initialize to have run;
            // a null context gives false.
            return contextManager.isContextActive(searchContext.id());
        }

        return false;
    }
}
