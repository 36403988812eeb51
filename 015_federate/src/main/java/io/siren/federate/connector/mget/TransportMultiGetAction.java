/*
 * Handles a multi-get by grouping its items into shard requests and collecting the answers into
 * one response in the original item order. executeMultiGet resolves each item once: virtual-index
 * items are routed through a shard of the configuration index, and regular items go through normal
 * index, routing and shard resolution, where an error becomes an item failure right away.
 * dispatchShardRequests then sends every shard request and counts down the outstanding ones.
 * Responses and failures land by position in a shared array, and the listener is answered once,
 * when the last shard request has returned.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.IndexNames;
import io.siren.federate.connector.virtualindex.VirtualIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.RoutingMissingException;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.action.get.TransportShardMultiGetAction;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.AtomicArray;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Splits a multi-get into per-shard requests and reassembles the results in request order.
 * Virtual-index items carry the virtual index name and are answered by the connector's shard
 * action; other items are resolved as regular indices and answered by the host's shard action.
 */
public class TransportMultiGetAction extends HandledTransportAction<MultiGetRequest, MultiGetResponse>
        implements MultiGetShardAccessor {

    private final String defaultIndex;
    private final TransportShardMultiGetAction shardAction;
    private final TransportMultiGetShardAction virtualShardAction;
    private final IndexNameExpressionResolver indexNameResolver;
    private final IndexNames virtualIndexResolver;
    private final ClusterService clusterService;

    @Inject
    public TransportMultiGetAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            IndexNames virtualIndexResolver,
            TransportShardMultiGetAction shardAction,
            TransportMultiGetShardAction virtualShardAction,
            IndexNameExpressionResolver resolver,
            ActionFilters actionFilters) {
        super(MultiGetActionType.NAME, transportService, actionFilters, MultiGetRequest::new, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.shardAction = shardAction;
        this.virtualShardAction = virtualShardAction;
        this.indexNameResolver = resolver;
        this.virtualIndexResolver = virtualIndexResolver;
        this.clusterService = clusterService;

        // Name of the index holding the virtual index configurations, used to compute shards for
        // virtual-index items.
        defaultIndex = ConnectorSettings.indicesIndexSetting.get(settings);
    }

    protected void executeMultiGet(Task task, MultiGetRequest multiGetRequest, ActionListener<MultiGetResponse> listener) {
        ClusterState clusterState = clusterService.state();

        // Throws at once when a cluster-wide read block is in place, before any item is looked at.
        clusterState.blocks().globalBlockedRaiseException(ClusterBlockLevel.READ);

        List<MultiGetRequest.Item> items = multiGetRequest.getItems();
        // One slot per item, filled either by an early item failure or by a shard callback at the
        // item's position.
        AtomicArray<MultiGetItemResponse> responses = new AtomicArray<>(items.size());

        Map<ShardId, MultiGetShardRequest> shardRequests = new HashMap<>();
        // Virtual indices are resolved once for every item, keyed by the item's index name; with
        // no resolver every item is treated as a regular index.
        Map<String, VirtualIndex> indices = this.virtualIndexResolver == null ? null : this.virtualIndexResolver.resolveVirtualIndices(items, MultiGetRequest.Item::index);
        for (int i = 0; i < items.size(); i++) {
            MultiGetRequest.Item item = items.get(i);

            VirtualIndex index = indices == null ? null : indices.get(item.index());
            String concreteSingleIndex;

            if (index == null) {
                try {
                    // Throws for a missing or ambiguous index; the catch below records the failure
                    // under the name the item asked for.
                    concreteSingleIndex = indexNameResolver.concreteSingleIndex(clusterState, item).getName();
                    item.routing(clusterState.metadata().resolveIndexRouting(item.routing(), item.index()));
                    // An index whose mapping requires routing gets a RoutingMissingException for
                    // this item when no routing is given or resolved.
                    if (item.routing() == null && clusterState.getMetadata().index(concreteSingleIndex).mapping() != null
                            && clusterState.getMetadata().index(concreteSingleIndex).mapping().routingRequired()) {
                        responses.set(
                                i,
                                itemFailure(concreteSingleIndex, item.id(), new RoutingMissingException(concreteSingleIndex, item.id()))
                        );
                        continue;
                    }
                } catch (Exception e) {
                    responses.set(i, itemFailure(item.index(), item.id(), e));
                    continue;
                }
            } else {
                // Virtual indices are routed through the index of the virtual index configurations
                concreteSingleIndex = defaultIndex;
            }

            // The shard comes from the index, id and routing; for a virtual item this is a shard
            // of the configuration index.
            ShardId shardId = clusterService.operationRouting().getShards(
                    clusterState, concreteSingleIndex, item.id(), item.routing(), null).shardId();
            // Requests are keyed by ShardId alone, so the index name given when one is created
            // comes from the first item that maps to that shard: the virtual index id for virtual
            // items, the shard's index name otherwise.
            MultiGetShardRequest shardRequest = shardRequests.get(shardId);
            if (shardRequest == null) {
                shardRequest = newShardRequest(
                        multiGetRequest,
                        index == null ? shardId.getIndexName() : index.getId(),
                        shardId.getId()
                );
                shardRequests.put(shardId, shardRequest);
            }
            // Position i is stored with the item, so with items a and c on one shard and b on
            // another, the first request holds locations 0 and 2 and the second holds 1.
            addItem(shardRequest, i, item);
        }

        // When every item failed early, the failures are returned here; the dispatch that follows
        // then has no requests to send.
        if (shardRequests.isEmpty()) {
            listener.onResponse(new MultiGetResponse(responses.toArray(new MultiGetItemResponse[responses.length()])));
        }

        dispatchShardRequests(task, listener, responses, shardRequests);
    }

    protected void dispatchShardRequests(
            Task task,
            ActionListener<MultiGetResponse> listener,
            AtomicArray<MultiGetItemResponse> responses,
            Map<ShardId, MultiGetShardRequest> shardRequests) {

        // Starts at the number of shard requests, 2 in the example above; success and failure each
        // decrement it, so only the last callback to finish reaches zero and answers the listener.
        final AtomicInteger counter = new AtomicInteger(shardRequests.size());
        for (final MultiGetShardRequest shardRequest : shardRequests.values()) {
            // A shard request named after a virtual index goes to the connector's shard action.
            boolean virtual = virtualIndexResolver != null && !virtualIndexResolver
                    .resolveVirtualIndices(List.of(shardRequest.index()), Function.identity()).isEmpty();
            (virtual ? virtualShardAction : shardAction).execute(task, shardRequest, new ActionListener<MultiGetShardResponse>() {
                @Override
                public void onResponse(MultiGetShardResponse response) {
                    // Locations, responses and failures are parallel lists; entry i is written to
                    // the slot of the original item it belongs to.
                    for (int i = 0; i < getResponseLocations(response).size(); i++) {
                        MultiGetItemResponse itemResponse = new MultiGetItemResponse(
                                getResponses(response).get(i),
                                getFailures(response).get(i)
                        );
                        responses.set(getResponseLocations(response).get(i), itemResponse);
                    }
                    if (counter.decrementAndGet() == 0) {
                        finish();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed shard request marks each of its items failed, under the shard
                    // request's index name and with the same exception.
                    for (int i = 0; i < getRequestLocations(shardRequest).size(); i++) {
                        MultiGetRequest.Item item = getItems(shardRequest).get(i);
                        responses.set(
                                getRequestLocations(shardRequest).get(i),
                                itemFailure(shardRequest.index(), item.id(), e));
                    }
                    if (counter.decrementAndGet() == 0) {
                        finish();
                    }
                }

                private void finish() {
                    listener.onResponse(
                            new MultiGetResponse(responses.toArray(new MultiGetItemResponse[responses.length()])));
                }
            });
        }
    }

    /**
     * An item failure has no GetResponse, only a Failure carrying the index, the id and the cause.
     */
    private static MultiGetItemResponse itemFailure(String index, String id, Exception e) {
        return new MultiGetItemResponse(null, new MultiGetResponse.Failure(index, id, e));
    }

    @Override
    protected void doExecute(final Task task, final MultiGetRequest request, final ActionListener<MultiGetResponse> listener) {
        executeMultiGet(task, request, listener);
    }
}
