/*
 * Watches node-level clear-indices-cache requests and, when such a request affects the query
 * cache, drops this plugin's cached entries for each index whose shards the request covers. The
 * index-level request and the shard list are read through reflection from private fields of the
 * node request class. The incoming request is always passed on to the real handler afterwards,
 * even when the invalidation step throws.
 */
package io.siren.federate.core.index;

import io.siren.federate.core.util.Reflect;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;

import org.elasticsearch.action.admin.indices.cache.clear.ClearIndicesCacheRequest;
import org.elasticsearch.action.admin.indices.cache.clear.TransportClearIndicesCacheAction;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;

/**
 * A Transport interceptor that updates the query cache when a clear index cache request is triggered at node level.
 * This interceptor ensure that only the necessary cache are cleared when a cache clear request occurs.
 */
public class IndicesCacheInterceptor implements TransportInterceptor {

    /**
     * Action name of the per-node part of a clear-cache request, formed from the transport action
     * name plus the "[n]" suffix.
     */
    private static final String CLEAR_CACHE_NODE_ACTION = TransportClearIndicesCacheAction.TYPE.name() + "[n]";
    private static final String NODE_REQUEST_CLASS_NAME =
            "org.elasticsearch.action.support.broadcast.node.TransportBroadcastByNodeAction$NodeRequest";
    /**
     * Both fields are resolved once, when the class loads, from the node request class named
     * above.
     */
    private static final Field INDICES_LEVEL_REQUEST_FIELD =
            Reflect.getField(NODE_REQUEST_CLASS_NAME, "indicesLevelRequest");
    private static final Field SHARDS_FIELD =
            Reflect.getField(NODE_REQUEST_CLASS_NAME, "shards");
    // The query cache whose entries are invalidated.
    private final IndexQueryCache cacheService;

    public IndicesCacheInterceptor(IndicesCacheService indicesCacheService) {
        this.cacheService = indicesCacheService.getCache();
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, Executor executor
            , boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        // Handlers of every action are wrapped; for actions other than the node-level clear-cache
        // action the wrapper only forwards the request.
        return (request, channel, task) -> {
            try {
                if (action.equals(CLEAR_CACHE_NODE_ACTION)) {
                    ClearIndicesCacheRequest clearIndicesCacheRequest =
                            (ClearIndicesCacheRequest) Reflect.getFieldValue(INDICES_LEVEL_REQUEST_FIELD, request);
                    if (shouldClearQueryCache(clearIndicesCacheRequest)) {
                        List shards = (List) Reflect.getFieldValue(SHARDS_FIELD, request);
                        // Several shards of one index lead to a single invalidation of that index.
                        shards.stream()
                                .map(shardRouting -> ((ShardRouting) shardRouting).index().getName())
                                .distinct()
                                .forEach(index -> cacheService.invalidateIndex(index.toString()));
                    }
                }
            } finally {
                // In finally so the request still reaches the real handler when reflection or
                // invalidation throws; that exception is then rethrown after the handler returns.
                actualHandler.messageReceived(request, channel, task);
            }
        };
    }

    /**
     * True when the query cache is named, or when nothing at all is named, e.g. a request naming
     * only fields ["title"] leaves the query cache alone.
     */
    private boolean shouldClearQueryCache(ClearIndicesCacheRequest clearRequest) {
        return clearRequest.queryCache()
                // a request that selects no specific cache and no fields clears the query cache too
                || (clearRequest.queryCache() == false
                && clearRequest.fieldDataCache() == false && clearRequest.requestCache() == false
                && clearRequest.fields().length == 0);
    }
}
