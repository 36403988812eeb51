/*
 * Exposes private state and methods of an Elasticsearch SearchService through reflective handles
 * that are resolved once, when the class initialises, and shared by every instance. Each accessor
 * instance wraps one SearchService. Field reads and method calls go through ReflectionUtil.
 * openReaderContext combines the public asynchronous openReaderContext with the private
 * findReaderContext, so the caller receives a ReaderContext instead of only its id.
 */
package org.elasticsearch.search;

import static io.siren.federate.core.util.ReflectionUtil.findField;
import static io.siren.federate.core.util.ReflectionUtil.findMethod;
import static io.siren.federate.core.util.ReflectionUtil.getFieldValue;
import static io.siren.federate.core.util.ReflectionUtil.invokeMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.transport.TransportRequest;

/**
 * This class provides utility method access to non public methods from the SearchService class.
 */
public class SearchServiceAccessor {

  /**
   * The handles are looked up by name and parameter types, so these names and signatures must
   * match SearchService's own declarations exactly.
   */
  private static final Field defaultKeepAliveField = findField(SearchService.class, "defaultKeepAlive");
  private static final Field lowLevelCancellationField = findField(SearchService.class, "lowLevelCancellation");
  private static final Method createContextMethod =  findMethod(SearchService.class, "createContext", ReaderContext.class, ShardSearchRequest.class, 
      SearchShardTask.class, boolean.class);
  private static final Method findReaderContextMethod = findMethod(SearchService.class,"findReaderContext", ShardSearchContextId.class, TransportRequest.class);


  private final SearchService searchService;

  public SearchServiceAccessor(SearchService searchService) {
    this.searchService = searchService;
  }
  
  public TimeValue getDefaultKeepAlive() {
    // The field is read as a boxed Long and given to TimeValue's single-argument constructor,
    // which treats it as milliseconds.
    return new TimeValue((Long)getFieldValue(defaultKeepAliveField, searchService));
  }
  
  public Boolean isLowLevelCancellation() {
    return (Boolean)getFieldValue(lowLevelCancellationField, searchService);
  }
 
  public ReaderContext openReaderContext(ShardId shardId, TransportRequest request) {
    PlainActionFuture<ShardSearchContextId> future = new PlainActionFuture<>();
    // The keep-alive is read from the service on each call, so a changed default applies to later
    // openings.
    searchService.openReaderContext(shardId, getDefaultKeepAlive(), future);
    // actionGet blocks the calling thread until the listener completes, and rethrows a failure
    // here.
    ShardSearchContextId shardSearchContextId = future.actionGet();
    // The request is passed along with the id to the private lookup, which resolves the id to the
    // ReaderContext returned to the caller.
    return findReaderContext(shardSearchContextId, request);
  }
  
  public SearchContext createContext(ReaderContext reader, ShardSearchRequest request, SearchShardTask task, boolean includeAggregations) {
    // includeAggregations is boxed into the reflective argument list, and it must line up with the
    // primitive boolean parameter resolved above.
    return (SearchContext) invokeMethod(createContextMethod, searchService, reader, request, task, includeAggregations);
  }
  
  public ReaderContext findReaderContext(ShardSearchContextId contextId, TransportRequest request) {
    return (ReaderContext)invokeMethod(findReaderContextMethod, searchService, contextId, request);
  }
  
  public SearchService getSearchService() {
    return this.searchService;
  }
}
