/*
 * Runs the shard part of the federate multi get against a virtual index in three asynchronous
 * steps. shardOperation fetches the virtual index definition for the request's first index.
 * searchVirtualIndex builds one search that looks up every item id on the definition's key field.
 * buildShardResponse then matches the hits back to the items by id. Each item gets a GetResponse,
 * marked found or not found, at the location its item has in the shard request. A failure of
 * either asynchronous call goes to the listener's onFailure.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.action.ConnectorTransportAction;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.action.admin.getindex.GetIndexRequest2;
import io.siren.federate.connector.action.admin.getindex.GetIndexResponse2;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.reflection.ReflectionAccessor;

import java.lang.reflect.Constructor;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Shard level multi get on a virtual index. The {@link MultiGetShardRequest} is delegated to
 * {@link VirtualIndexService}, which searches the items by the key field of the virtual index;
 * the resulting {@link SearchHit}s are turned into {@link GetResponse}s.
 */
public class TransportShardMultiGetAction2 extends ConnectorTransportAction<MultiGetShardRequest, MultiGetShardResponse>
        implements MultiGetShardAccessors {

    /**
     * Serves both the lookup of the index definition and the search.
     */
    private final VirtualIndexService virtualIndexService;
    /**
     * Used by the request reader handed to the parent class to read incoming shard requests from a
     * stream.
     */
    private final static Constructor<MultiGetShardRequest> shardRequestCtor2 =
            ReflectionAccessor.getConstructor(MultiGetShardRequest.class, StreamInput.class);

    private static final Constructor<MultiGetShardResponse> shardResponseStreamCtor =
            ReflectionAccessor.getConstructor(MultiGetShardResponse.class, StreamInput.class);

    /**
     * Creates the empty response that buildShardResponse fills.
     */
    private static final Constructor<MultiGetShardResponse> shardResponseCtor =
            ReflectionAccessor.getConstructor(MultiGetShardResponse.class);

    @Inject
    public TransportShardMultiGetAction2(Settings settings, TransportService transportService,
                                        ClusterService clusterService, ThreadPool threadPool,
                                        ActionFilters actionFilters,
                                        VirtualIndexService virtualIndexService) {
        super(settings, MultiGetShardActionType.ACTION_NAME, transportService,
                clusterService, actionFilters,
                (Writeable.Reader<MultiGetShardRequest>) in -> ReflectionAccessor.newInstance(shardRequestCtor2, in),
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String getExecutorName() {
        // Runs on the thread that received the request; shardOperation itself only issues the
        // asynchronous index lookup.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException blockException(MultiGetShardRequest request, ClusterState state) {
        // The read block is checked on the indices named by the connector index setting, not on
        // the index of the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indicesIndexSetting.get(settings));
    }

    @Override
    protected MultiGetShardResponse readResponse(StreamInput in) {
        return ReflectionAccessor.newInstance(shardResponseStreamCtor, in);
    }

    private void buildShardResponse(MultiGetShardRequest request, SearchConnectorResponse response,
                                    ActionListener<MultiGetShardResponse> listener) {

        // location counts items in the order getItems returns them, which is also the order of the
        // request's locations list, so each response lands in its item's slot.
        int location = 0;
        MultiGetShardResponse multiGetShardResponse = ReflectionAccessor.newInstance(shardResponseCtor);
        for (MultiGetRequest.Item item : getItems(request)) {
            boolean found = false;
            // Each item scans every hit; if the request has duplicate ids, each duplicate matches
            // the same hit and gets its own response.
            for (SearchHit hit : response.getSearchResponse().getHits()) {
                // Ids are matched exactly against the hit ids; the first matching hit
                // wins.
                if (hit.getId().equals(item.id())) {
                    found = true;
                    // The hit's source is copied as a string; the index and type in the result
                    // come from the hit, not from the item.
                    BytesReference sourceRef = new BytesArray(hit.getSourceAsString());
                    GetResult getResult = new GetResult(hit.getIndex(), hit.getType(),
                            hit.getId(), -2, 0, 1, true, sourceRef, null, null);
                    multiGetShardResponse.add(getRequestLocations(request).get(location), new GetResponse(getResult));
                    break;
                }
            }
            // An item with no matching hit still gets a response, with exists false and no source,
            // so every location of the request is filled.
            if (!found) {
                GetResult getResult = new GetResult(item.index(), item.type(),
                        item.id(), -2, 0, 1, false, null, null, null);
                multiGetShardResponse.add(getRequestLocations(request).get(location), new GetResponse(getResult));
            }
            location++;
        }
        listener.onResponse(multiGetShardResponse);
    }

    private void searchVirtualIndex(MultiGetShardRequest request, GetIndexResponse2 getIndexResponse,
                                    ActionListener<MultiGetShardResponse> listener) {
        // An exception thrown here is inside the callback wrapped in shardOperation, and
        // ActionListener.wrap passes it on to the listener's onFailure.
        if (getIndexResponse.getVirtualIndex().getKeyFieldName() == null ||
                getIndexResponse.getVirtualIndex().getKeyFieldName().isEmpty()) {
            throw new ElasticsearchException("Virtual index [{}] has no key field name defined.", request.index());
        }
        // The search targets only the first index of the shard request, the same name whose
        // definition shardOperation fetched.
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // every id becomes a should clause with a term query on the key field
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        for (MultiGetRequest.Item item : getItems(request)) {
            query.should(new TermQueryBuilder(getIndexResponse.getVirtualIndex().getKeyFieldName(), item.id()));
        }
        searchSourceBuilder.query(query);
        // The size equals the item count, so ids [a, b] give two should clauses and at most two
        // hits.
        searchSourceBuilder.size(getItems(request).size());
        // set index
        searchRequest.indices(new String[]{request.indices()[0]}).source(searchSourceBuilder);
        // The result is cast to SearchConnectorResponse to reach the underlying SearchResponse; a
        // failed search goes straight to onFailure.
        virtualIndexService.search(new VirtualSearchRequest(searchRequest),
                ActionListener.wrap(searchResponse -> {
                    buildShardResponse(request, (SearchConnectorResponse) searchResponse, listener);
                }, listener::onFailure));
    }

    @Override
    protected void shardOperation(final MultiGetShardRequest request, final ActionListener<MultiGetShardResponse> listener) {
        // get VirtualIndex information
        GetIndexRequest2 getIndexRequest = new GetIndexRequest2(request.indices()[0]);
        // For a virtual index, this first index name is the virtual index name that
        // TransportMultiGetAction put into the shard request.
        virtualIndexService.getIndex(getIndexRequest, ActionListener.wrap(getIndexResponse -> {
            searchVirtualIndex(request, (GetIndexResponse2) getIndexResponse, listener);
        }, listener::onFailure));
    }
}
