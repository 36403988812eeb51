/*
 * Answers a multi get by mapping each item to a shard, sending one request per shard, and putting
 * the per item results back in request order. executeMultiGet resolves each item's index, either
 * through a virtual index or through the cluster's concrete indices, and applies routing. Items
 * that cannot be routed are recorded as failures before anything is sent. The remaining items are
 * grouped by ShardId and tagged with their position. dispatchShardRequests runs the shard requests
 * and writes each result into a shared AtomicArray at that position, and the last shard request to
 * complete sends the final response.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.core.reflection.ReflectionAccessor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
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
import org.elasticsearch.common.util.concurrent.AtomicArray;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Multi get action that resolves the virtual indexes of the requested items, groups the items by shard
 * and executes the shard requests with the {@link TransportShardMultiGetAction}.
 */
public class TransportMultiGetAction extends HandledTransportAction<MultiGetRequest, MultiGetResponse>
        implements MultiGetShardAccessors
{

    private static final Constructor<MultiGetResponse> multiGetResponseCtor =
            ReflectionAccessor.getConstructor(MultiGetResponse.class);

    private final TransportShardMultiGetAction shardAction;
    private final IndexNameExpressionResolver indexNameResolver;
    private final VirtualIndexResolver virtualIndexResolver;
    private final ClusterService clusterService;

    @Inject
    public TransportMultiGetAction(TransportService transportService, ClusterService clusterService, VirtualIndexResolver virtualIndexResolverService, TransportShardMultiGetAction shardAction, IndexNameExpressionResolver resolver, ActionFilters actionFilters)
    {
        super(MultiGetActionType.ACTION_NAME, transportService, actionFilters,
                (Supplier<MultiGetRequest>) MultiGetRequest::new);
        this.shardAction = shardAction;
        this.indexNameResolver = resolver;
        this.virtualIndexResolver = virtualIndexResolverService;
        this.clusterService = clusterService;
    }

    /**
     * A global read block throws at once, before any item is looked at; problems with single items
     * become Failure entries instead.
     */
    protected void executeMultiGet(Task task, final MultiGetRequest request,
                                   final ActionListener<MultiGetResponse> listener)
    {
        ClusterState clusterState = clusterService.state();
        clusterState.blocks().globalBlockedRaiseException(ClusterBlockLevel.READ);

        final List<MultiGetRequest.Item> items = request.getItems();
        // One slot per requested item, filled either here for items that fail early or by the
        // shard callbacks, so the final array keeps request order.
        AtomicArray<MultiGetItemResponse> responses = new AtomicArray<>(items.size());

        Map<ShardId, MultiGetShardRequest> shardRequests = new HashMap<>();

        // Virtual indexes are resolved once for all items and keyed by the index name as
        // requested; without a resolver, every item goes through the regular index name
        // resolution.
        Map<String, VirtualIndex> resolved = virtualIndexResolver == null ? null :
                this.virtualIndexResolver.resolve(items, MultiGetRequest.Item::index);
        VirtualIndex virtualIndex;
        for (int i = 0; i < items.size(); i++) {
            MultiGetRequest.Item item = items.get(i);
            virtualIndex = resolved == null ? null : resolved.get(item.index());
            String concreteSingleIndex;

            try {
                if (virtualIndex != null) {
                    concreteSingleIndex = virtualIndex.getConcreteIndex();
                } else {
                    concreteSingleIndex = indexNameResolver.concreteSingleIndex(clusterState, item).getName();
                }
                // Alias routing is merged into the item's own routing before the shard is
                // computed; this changes the item in place.
                item.routing(clusterState.metaData().resolveIndexRouting(item.routing(), item.index()));
                // If the concrete index requires routing and none was given or derived, the item
                // fails with RoutingMissingException and is never sent to a shard.
                if (item.routing() == null && clusterState.getMetaData().routingRequired(concreteSingleIndex)) {
                    responses.set(i, failedItemResponse(concreteSingleIndex, item.type(), item.id(), new RoutingMissingException(concreteSingleIndex, item.type(), item.id())));
                    continue;
                }
            } catch (Exception e) {
                // This failure reports the index name as requested, because the concrete name may
                // not have been resolved.
                responses.set(i, failedItemResponse(item.index(), item.type(), item.id(), e));
                // make sure the request gets never processed again
                continue;
            }

            // Only the ShardId of the returned shard iterator is used, so items are grouped by
            // index, id and routing alone.
            ShardId shardId = clusterService.operationRouting()
                    .getShards(clusterState, concreteSingleIndex, item.id(), item.routing(), null)
                    .shardId();

            // Items on the same shard share one request: items 0 and 2 that both route to shard 1
            // of one index end up in a single request with locations 0 and 2.
            MultiGetShardRequest shardRequest = shardRequests.get(shardId);
            if (shardRequest == null) {
                // For a virtual index, the shard request carries the virtual index name rather
                // than the name of the concrete shard index.
                shardRequest = createShardRequest(request,
                        virtualIndex == null ? shardId.getIndexName() : virtualIndex.getIndexName(),
                        shardId.getId());
                shardRequests.put(shardId, shardRequest);
            }

            addItem(shardRequest, i, item);
        }

        // If every item failed before routing, the collected failures are returned at once, and
        // the dispatch below has no shard request to send.
        if (shardRequests.isEmpty()) {
            // only failures..
            listener.onResponse(new MultiGetResponse(responses.toArray(new MultiGetItemResponse[responses.length()])));
        }

        dispatchShardRequests(listener, responses, shardRequests);
    }

    protected void dispatchShardRequests(final ActionListener<MultiGetResponse> listener, final AtomicArray<MultiGetItemResponse> responses, Map<ShardId, MultiGetShardRequest> shardRequests)
    {
        // Counts the shard requests still outstanding; with three shard requests, whichever
        // callback finishes third brings the count to zero and sends the response.
        final AtomicInteger counter = new AtomicInteger(shardRequests.size());

        for (final MultiGetShardRequest shardRequest : shardRequests.values()) {

            shardAction.execute(shardRequest, new ActionListener<MultiGetShardResponse>()
            {
                @Override
                public void onResponse(MultiGetShardResponse response)
                {
                    // Index i into the locations, responses and failures lists ties one shard
                    // result to its original slot.
                    for (int i = 0; i < getResponseLocations(response).size(); i++) {
                        MultiGetItemResponse itemResponse = new MultiGetItemResponse(getResponses(response).get(i), getFailures(response)
                                .get(i));
                        responses.set(getResponseLocations(response).get(i), itemResponse);
                    }
                    if (counter.decrementAndGet() == 0) {
                        finish();
                    }
                }

                @Override
                public void onFailure(Exception e)
                {
                    // create failures for all relevant requests
                    for (int i = 0; i < getRequestLocations(shardRequest).size(); i++) {
                        MultiGetRequest.Item item = getItems(shardRequest).get(i);
                        responses.set(getRequestLocations(shardRequest).get(i), failedItemResponse(shardRequest.index(), item.type(), item.id(),
                                e));
                    }
                    if (counter.decrementAndGet() == 0) {
                        finish();
                    }
                }

                // Reached only by the callback that brings the counter to zero, after every slot
                // has been written.
                private void finish()
                {
                    listener.onResponse(
                            new MultiGetResponse(responses.toArray(
                                    new MultiGetItemResponse[responses.length()])));
                }
            });
        }
    }

    /**
     * A failed item carries no GetResponse, only a Failure with the item's index, type and id.
     */
    private static MultiGetItemResponse failedItemResponse(String index, String type, String id, Exception e)
    {
        return new MultiGetItemResponse(null, new MultiGetResponse.Failure(index, type, id, e));
    }

    /**
     * The cast is needed because this signature accepts any ActionRequest.
     */
    @Override
    protected void doExecute(Task task, ActionRequest request, ActionListener listener)
    {
        executeMultiGet(task, (MultiGetRequest) request, listener);
    }
}
