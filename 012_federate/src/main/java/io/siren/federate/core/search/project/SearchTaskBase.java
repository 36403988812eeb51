/*
 * Base for shard search tasks. Setters fill in the shard, index names, types, query and context
 * id, then start opens an Elasticsearch search context for that shard and close frees it. The
 * context is reference-counted: incRef is called when it is opened. On release, the service frees
 * it, phase releasables are cleared and decRef balances the count. A failure while opening
 * releases the context before the error propagates.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.search.AbstractTask;
import io.siren.federate.core.search.TaskContext;
import io.siren.federate.core.search.TaskException;
import io.siren.federate.core.shard.request.ShardSearchRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.SearchContext;

public abstract class SearchTaskBase extends AbstractTask<TaskContext> {

  private org.elasticsearch.search.c searchService;

  protected ShardId shardId;
  protected String[] indexNames;
  protected String[] types;
  protected QueryBuilder query;
  protected long contextId;

  protected SearchContext searchContext;

  protected Logger logger;

  public SearchTaskBase(String jobId) {
    super(jobId);
  }

  public void setShardId(ShardId shardId) {
    this.shardId = shardId;
  }

  public void setIndexNames(String[] indices) {
    this.indexNames = indices;
  }

  public void setTypes(String[] types) {
    this.types = types;
  }

  public void setQuery(QueryBuilder query) {
    this.query = query;
  }

  public void setContextId(long contextId) {
    this.contextId = contextId;
  }

  @Override
  public void start(TaskContext taskContext) {
    super.start(taskContext);
    logger = Loggers.getLogger(getClass(), shardId);
    // Must be stored before createSearchContext runs, because that method's failure path calls
    // releaseContext, which uses this field.
    this.searchService = taskContext.searchService;
    this.searchContext = createSearchContext(taskContext);
  }

  private SearchContext createSearchContext(TaskContext taskContext) {
    // indexNames must be non-null; duplicate names collapse in the set used for the alias filter.
    Set<String> resolved = new HashSet<>(Arrays.asList(indexNames));
    AliasFilter aliasFilter = taskContext.searchService.buildAliasFilter(taskContext.clusterService.state(),
        shardId.getIndexName(), resolved);
    ShardSearchRequest shardSearchLocalRequest = new ShardSearchRequest(shardId, types, System.currentTimeMillis(),
        aliasFilter, contextId);
    SearchContext searchContext;
    try {
      searchContext = taskContext.searchService.a(shardSearchLocalRequest);
      searchContext.incRef();
    } catch (IOException e) {
      throw new TaskException(getJobId(), getType(), e);
    }

    try {
      // Turns the QueryBuilder into a query on this shard. Any error here releases the context,
      // including the reference just taken, and rethrows.
      searchContext.parsedQuery(searchContext.getQueryShardContext().toQuery(query));
      searchContext.preProcess(true);
    } catch (Throwable e) {
      releaseContext(searchContext);
      throw e;
    }
    return searchContext;
  }

  /**
   * Requires at least one data id; the first one is used as the sink.
   */
  protected DataId getTupleSink() {
    return getDataIds()[0];
  }

  @Override
  public void close() {
    try {
      releaseContext(searchContext);
    } finally {
      super.close();
    }
  }

  /**
   * Nested finally blocks make each of the three steps run even if an earlier one throws. A null
   * context, as when start never ran, is skipped.
   */
  private void releaseContext(SearchContext searchContext) {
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
