/*
 * Hooks node-level transport handlers so that a node-level cache-clear request also empties this
 * plugin's query cache for the affected indices before Elasticsearch handles the request itself.
 * For the cache-clear action, the wrapper reads the index-level request from the node request by
 * reflection, decides whether the query cache is targeted, and clears each distinct index named by
 * the request's shards. Other actions pass straight to the real handler.
 */
package io.siren.federate.core.index;

import io.siren.federate.core.util.Reflections;

import java.lang.reflect.Field;

import org.elasticsearch.action.admin.indices.cache.clear.ClearIndicesCacheRequest;
import org.elasticsearch.action.support.broadcast.node.TransportBroadcastByNodeAction;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;

public class CacheClearInterceptor implements TransportInterceptor {

    private static final String CLEAR_ACTION = "indices:admin/cache/clear[n]";

    /**
     * Reflective handle on the node request's wrapped index-level request, resolved once when the
     * class loads and reused for every intercepted message.
     */
    private static final Field INDICES_LEVEL_REQUEST = Reflections.findField(TransportBroadcastByNodeAction.NodeRequest.class,
            "indicesLevelRequest");

    private final QueryCacheService cache;

    public CacheClearInterceptor(IndicesCacheService indicesCacheService) {
        this.cache = indicesCacheService.getQueryCache();
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
                                                                                    boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        // The wrapper is built for every action, but only the cache-clear action does extra work
        // before delegating.
        return (request, channel, task) -> {
            try {
                if (action.equals(CLEAR_ACTION)) {
                    TransportBroadcastByNodeAction.NodeRequest nodeRequest = (TransportBroadcastByNodeAction.NodeRequest) request;
                    ClearIndicesCacheRequest clearIndicesCacheRequest = (ClearIndicesCacheRequest) Reflections.getFieldValue(INDICES_LEVEL_REQUEST,
                            nodeRequest);
                    if (shouldClear(clearIndicesCacheRequest)) {
                        nodeRequest.getShards()
                                .stream()
                                .map(shardRouting -> ((ShardRouting) shardRouting).index().getName())
                                .distinct()
                                .forEach(index -> cache.clearIndex(index.toString()));
                    }
                }
            } finally {
                // In finally so the real handler still receives the request even when reading the
                // field or clearing the cache throws; that exception then propagates after
                // delegation.
                actualHandler.messageReceived(request, channel, task);
            }
        };
    }

    /**
     * True when the query cache is asked for explicitly, or when no specific cache and no fields
     * are named, which is how a clear-everything request arrives; a request for only the field
     * data cache returns false.
     */
    private boolean shouldClear(ClearIndicesCacheRequest clearRequest) {
        return clearRequest.queryCache() || !clearRequest.queryCache()
                && !clearRequest.fieldDataCache()
                && !clearRequest.requestCache()
                && clearRequest.fields().length == 0;
    }
}
