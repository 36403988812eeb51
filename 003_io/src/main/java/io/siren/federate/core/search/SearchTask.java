/*
 * Base for tasks that search a single shard. Setters supply the shard, indices, types, query and
 * context id, and initialize turns them into a prepared search context that is held until release.
 * The context gets an alias filter for the requested indices and the parsed query, and is
 * pre-processed; subclasses then read it along with the shard id, query and logger.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.search.request.ShardSearchLocalRequest;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.SearchContext;

public abstract class SearchTask extends Task<TaskInitializationContext> {

  /**
   * Assigned in initialize before the search context is built, so releaseContext can use it even
   * when building the context fails part way.
   */
  private org.elasticsearch.search.c searchService;
  protected ShardId shardId;
  protected String[] indices;
  protected String[] types;
  protected QueryBuilder query;
  protected Long contextId;
  protected SearchContext searchContext;
  protected Logger logger;

  public SearchTask(final String jobId) {
    super(jobId);
  }

  public void setShardId(final ShardId shardId) {
    this.shardId = shardId;
  }

  public void setIndices(final String[] indices) {
    this.indices = indices;
  }

  public void setTypes(final String[] types) {
    this.types = types;
  }

  public void setQuery(final QueryBuilder query) {
    this.query = query;
  }

  public void setContextId(final Long contextId) {
    this.contextId = contextId;
  }

  @Override
  public void initialize(final TaskInitializationContext taskContext) {
    super.initialize(taskContext);

    // The logger is scoped to the concrete class and the shard id, so shardId must be set before
    // initialize.
    logger = Loggers.getLogger(getClass(), shardId);

    searchService = taskContext.searchService;
    searchContext = createSearchContext(taskContext);
  }

  private SearchContext createSearchContext(final TaskInitializationContext taskContext) {
    // The set drops duplicate index names. indices must be set before initialize, because
    // Arrays.asList on a null array throws.
    final AliasFilter aliasFilter = taskContext.searchService.buildAliasFilter(
        taskContext.clusterService.state(),
        shardId.getIndexName(),
        new HashSet<>(Arrays.asList(indices)));

    final ShardSearchLocalRequest shardSearchLocalRequest = new ShardSearchLocalRequest(shardId, types,
        System.currentTimeMillis(), aliasFilter);
    // The context id from setContextId is passed on with the request; it may be null.
    shardSearchLocalRequest.setContextId(contextId);

    final SearchContext searchContext;
    try {
      searchContext = taskContext.searchService.a(shardSearchLocalRequest);
      // This extra reference is dropped by the decRef in releaseContext.
      searchContext.incRef();
    } catch (final IOException e) {
      throw new TaskException(getJobId(), getName(), e);
    }

    try {
      // Converts the query builder into a Lucene query against this shard before pre-processing.
      searchContext.parsedQuery(searchContext.getQueryShardContext().toQuery(query));
      searchContext.preProcess(true);

      return searchContext;
    } catch (Throwable t) {
      releaseContext(searchContext);
      throw t;
    }
  }

  protected DataId getDataInput() {
    // Assumes at least one input; an empty array throws ArrayIndexOutOfBoundsException.
    return getInputs()[0];
  }

  @Override
  public void release() {
    try {
      // Releasing the context is attempted first, and the finally makes the parent release run
      // even if that throws.
      releaseContext(searchContext);
    } finally {
      super.release();
    }
  }

  /**
   * The nested finally blocks make each of the three steps run even when an earlier one throws.
   * The null check covers a release after initialize failed before the context was set.
   */
  private void releaseContext(final SearchContext searchContext) {
    if (searchContext != null) {
      try {
        searchService.freeContext(searchContext.id());
      } finally {
        try {
          searchContext.clearReleasables(SearchContext.Lifetime.PHASE);
        } finally {
          searchContext.decRef();
        }
      }
    }
  }

}
