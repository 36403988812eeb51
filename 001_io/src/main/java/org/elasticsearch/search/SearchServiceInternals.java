/*
 * Reaches private parts of a running SearchService through reflection, for code that needs to open
 * reader contexts and build search contexts outside the normal request path. The constructor takes
 * a reference to the service's live activeReaders map and builds a ContextCreator once. That
 * creator is a SearchService subclass instance whose needed fields are copied from the live
 * service, so it can call the protected createContext. Opening a reader context asks the service
 * to register one, then resolves the returned id through the shared map.
 */
package org.elasticsearch.search;

import io.siren.federate.core.support.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.ExecutorSelector;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.node.ResponseCollectorService;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.fetch.FetchPhase;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.telemetry.tracing.Tracer;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchServiceInternals {

  /**
   * Field handles are resolved once, at class load, by name, so they must match the private field
   * names of SearchService.
   */
  private static final Field activeReadersField = ReflectionUtils.getField(SearchService.class, "activeReaders");
  private static final Field defaultSearchTimeoutField = ReflectionUtils.getField(SearchService.class, "defaultSearchTimeout");
  private static final Field lowLevelCancellationField = ReflectionUtils.getField(SearchService.class, "lowLevelCancellation");

  private final Map<Long, ReaderContext> readerContexts;
  private final ContextCreator accessor;
  private final SearchService searchService;

  @SuppressWarnings("unchecked")
  public SearchServiceInternals(SearchService searchService) {
    this.searchService = Objects.requireNonNull(searchService);
    // This is the service's own map object, so contexts registered after construction are visible
    // through getReaderContext.
    this.readerContexts = (Map<Long, ReaderContext>) ReflectionUtils.getObjectVolatile(SearchServiceInternals.activeReadersField, searchService);
    // Built once here, so the values copied into the creator stay as they were at this moment even
    // if the service later changes its own fields.
    this.accessor = ContextCreator.createAccessor(searchService);
  }

  public boolean isLowLevelCancellation() {
    // Read from the live service on every call, unlike the copy held by the creator.
    return ReflectionUtils.getBooleanVolatile(SearchServiceInternals.lowLevelCancellationField, this.searchService);
  }

  public ReaderContext openReaderContext(ShardId shardId) {
    // Takes the setting's default computed against empty settings, so any keep-alive configured on
    // the node is not used here.
    return openReaderContext(shardId, SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY));
  }

  public ReaderContext openReaderContext(ShardId shardId, TimeValue keepAlive) {
    PlainActionFuture<ShardSearchContextId> future = new PlainActionFuture<>();
    searchService.openReaderContext(shardId, keepAlive, future);
    // Blocks until the service has opened the context; a failure is rethrown from actionGet.
    ShardSearchContextId shardSearchContextId = future.actionGet();
    return getReaderContext(shardSearchContextId);
  }

  public SearchContext createSearchContext(ReaderContext readerContext, ShardSearchRequest request, SearchShardTask task,
      boolean includeAggregations) {
    return accessor.createContextOrThrow(readerContext, request, task, includeAggregations);
  }

  public ReaderContext getReaderContext(ShardSearchContextId contextId) {
    // The map is keyed by the numeric part of the context id; an id with no entry ends in
    // SearchContextMissingException.
    ReaderContext readerContext = readerContexts.get(contextId.getId());
    if (readerContext == null) {
      throw new SearchContextMissingException(contextId);
    }
    return readerContext;
  }

  public SearchService getSearchService() {
    return searchService;
  }

  /**
   * Subclass used to call the protected createContext on an instance that carries the fields copied from an existing
   * SearchService.
   */
  static class ContextCreator extends SearchService {

    private static final Field threadPoolField = ReflectionUtils.getField(SearchService.class, "threadPool");
    private static final Field clusterServiceField = ReflectionUtils.getField(SearchService.class, "clusterService");
    private static final Field fetchPhaseField = ReflectionUtils.getField(SearchService.class, "fetchPhase");

    private ContextCreator(ClusterService clusterService, IndicesService indicesService, ThreadPool threadPool,
        ScriptService scriptService, BigArrays bigArrays, FetchPhase fetchPhase,
        ResponseCollectorService responseCollectorService, CircuitBreakerService circuitBreakerService,
        ExecutorSelector executorSelector, Tracer tracer) {
      super(clusterService, indicesService, threadPool, scriptService, bigArrays, fetchPhase, responseCollectorService,
          circuitBreakerService, executorSelector, tracer);
    }

    static ContextCreator createAccessor(SearchService searchService) {
      // The instance comes from allocateInstance and not the private constructor, so only the five
      // fields copied below are taken from the live service.
      ContextCreator accessor = ReflectionUtils.allocateInstance(ContextCreator.class);
      ReflectionUtils.putObjectVolatile(defaultSearchTimeoutField, accessor, ReflectionUtils.getObjectVolatile(defaultSearchTimeoutField, searchService));
      ReflectionUtils.putBooleanVolatile(lowLevelCancellationField, accessor, ReflectionUtils.getBooleanVolatile(lowLevelCancellationField, searchService));
      ReflectionUtils.putObjectVolatile(threadPoolField, accessor, ReflectionUtils.getObjectVolatile(threadPoolField, searchService));
      ReflectionUtils.putObjectVolatile(clusterServiceField, accessor, ReflectionUtils.getObjectVolatile(clusterServiceField, searchService));
      ReflectionUtils.putObjectVolatile(fetchPhaseField, accessor, ReflectionUtils.getObjectVolatile(fetchPhaseField, searchService));
      return accessor;
    }

    SearchContext createContextOrThrow(ReaderContext readerContext, ShardSearchRequest request, SearchShardTask task,
        boolean includeAggregations) {
      try {
        // ResultsType.NONE is passed for every context built here, and the checked IOException is
        // rethrown as an unchecked ElasticsearchException.
        return super.createContext(readerContext, request, task, ResultsType.NONE, includeAggregations);
      } catch (IOException e) {
        throw new ElasticsearchException("Unable to create a SearchContext", e);
      }
    }
  }
}
