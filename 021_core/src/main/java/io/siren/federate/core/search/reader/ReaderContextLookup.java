package io.siren.federate.core.search.reader;

import io.siren.federate.core.support.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchContextMissingException;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;

/**
 * Gives access to the reader contexts that the search service of this node holds open, so that a
 * shard can be searched again through a reader context pinned by a search lock or a point in time.
 * The search service keeps them private, so they are read by reflection.
 */
public class ReaderContextLookup {

    private static final Field ACTIVE_READERS_FIELD = ReflectionUtils.getField(SearchService.class, "activeReaders");
    private static final Field SESSION_ID_FIELD = ReflectionUtils.getField(SearchService.class, "sessionId");

    private static final Class<?> RESULTS_TYPE_CLASS = resultsTypeClass();
    private static final Method CREATE_CONTEXT_METHOD = ReflectionUtils.getMethod(SearchService.class, "createContext",
            ReaderContext.class, ShardSearchRequest.class, SearchShardTask.class, RESULTS_TYPE_CLASS, boolean.class);

    private final SearchService searchService;

    public ReaderContextLookup(SearchService searchService) {
        this.searchService = searchService;
    }

    public SearchService getSearchService() {
        return searchService;
    }

    /**
     * The reader context with the given id, held by this node.
     *
     * @throws SearchContextMissingException when it was freed, expired, or opened by another node
     */
    public ReaderContext getReaderContext(ShardSearchContextId id) throws SearchContextMissingException {
        final String sessionId = ReflectionUtils.getObject(SESSION_ID_FIELD, searchService);
        if (sessionId.equals(id.getSessionId()) == false) {
            throw new SearchContextMissingException(id);
        }
        final Map<Long, ReaderContext> activeReaders = ReflectionUtils.getObjectVolatile(ACTIVE_READERS_FIELD, searchService);
        final ReaderContext readerContext = activeReaders.get(id.getId());
        if (readerContext == null) {
            throw new SearchContextMissingException(id);
        }
        return readerContext;
    }

    /**
     * Opens a new reader context on the shard, with the given keep alive. The caller frees it.
     */
    public ReaderContext createReaderContext(ShardId shardId, TimeValue keepAlive) {
        final PlainActionFuture<ShardSearchContextId> future = new PlainActionFuture<>();
        searchService.openReaderContext(shardId, keepAlive, future);
        return getReaderContext(future.actionGet());
    }

    /**
     * A search context over the given reader context, without results objects. Closing the search
     * context does not free the reader context.
     */
    public SearchContext createSearchContext(ReaderContext readerContext, ShardSearchRequest request, SearchShardTask task,
                                             boolean includeAggregations) {
        final Object resultsType = Enum.valueOf((Class) RESULTS_TYPE_CLASS, "NONE");
        return ReflectionUtils.invokeMethod(CREATE_CONTEXT_METHOD, searchService, readerContext, request, task, resultsType,
                includeAggregations);
    }

    private static Class<?> resultsTypeClass() {
        for (Class<?> declared : SearchService.class.getDeclaredClasses()) {
            if (declared.getSimpleName().equals("ResultsType")) {
                return declared;
            }
        }
        throw new IllegalStateException("SearchService has no ResultsType");
    }
}
