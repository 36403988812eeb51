/*
 * Answers a multi-get shard request against a virtual index by turning it into a single search.
 * executeRequest first fetches the virtual index definition for the request's first index.
 * searchByKeyField then builds a bool query with one term clause per requested id on the index's
 * key field. toMultiGetResponse pairs each requested item with a search hit and reports the rest
 * as not found. Each step is started from the previous step's listener callback, so the key field
 * is known before the search is built, and failures of the lookup or the search go to the caller's
 * listener.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.action.ActionListeners;
import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.get.GetIndexRequest;
import io.siren.federate.connector.get.GetIndexResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class VirtualMultiGetAction extends JdbcRoutingAction<MultiGetShardRequest, MultiGetShardResponse> {

    private final VirtualIndexService virtualIndexService;
    /**
     * Mapping type passed to every search this action sends.
     */
    private final String recordType = "record";

    @Inject
    public VirtualMultiGetAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final VirtualIndexService virtualIndexService) {
        super(settings, "indices:data/read/federate/connector/mget", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, MultiGetShardRequest::new);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // "same" runs the request on the thread that dispatches it instead of handing it to a
        // pool.
        return "same";
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final MultiGetShardRequest request, final ClusterState state) {
        // The check looks at the index named by the connector's index-block setting, not at the
        // request's indices. A read block there yields an exception that stops the request;
        // otherwise null lets it run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockSetting.get(settings));
    }

    @Override
    protected MultiGetShardResponse createResponse() {
        return MultiGetShardResponses.create();
    }

    private void toMultiGetResponse(final MultiGetConnectorRequest connectorRequest,
            final SearchResponse searchResponse, final ActionListener<MultiGetShardResponse> listener) {
        // Items and locations are read at the same position i, so the connector request's item
        // list and location list must line up. Location i is the slot in the caller's multi-get
        // response that item i fills.
        final MultiGetShardResponse multiGetShardResponse = MultiGetShardResponses.create();
        int i = 0;
        // Match each requested item to a hit by exact id; unmatched items are reported as not found.
        for (final MultiGetRequest.Item item : connectorRequest.getItems()) {
            boolean added = false;
            for (final SearchHit hit : searchResponse.getHits()) {
                // Ids are compared exactly. The first matching hit wins, and repeated item ids all
                // get that same hit.
                if (hit.getId().equals(item.id())) {
                    // A found item gets version 1, exists true, the hit's source and no stored
                    // fields.
                    final BytesReference sourceRef = new BytesArray(hit.getSourceAsString());

                    final GetResult getResult = new GetResult(hit.getIndex(), hit.getType(), hit.getId(), 1, true,
                            sourceRef, null);
                    multiGetShardResponse.add(connectorRequest.getLocations().get(i), new GetResponse(getResult));
                    added = true;
                    break;
                }
            }
            if (!added) {
                // A miss keeps the item's own index, type and id so the caller can tell which one
                // was absent. For example, ids a, b and c with hits a and c give a found, b not
                // found and c found, each under its own location.
                final GetResult getResult = new GetResult(item.index(), item.type(), item.id(), 1, false, null, null);
                multiGetShardResponse.add(connectorRequest.getLocations().get(i), new GetResponse(getResult));
            }
            i++;
        }
        listener.onResponse(multiGetShardResponse);
    }

    private void searchByKeyField(final MultiGetShardRequest request, final GetIndexResponse getIndexResponse,
            final ActionListener<MultiGetShardResponse> listener) {
        final MultiGetConnectorRequest connectorRequest = new MultiGetConnectorRequest(request);
        // Every term clause targets the key field, so it must be set. The check throws rather than
        // calling the listener.
        if (getIndexResponse.getVirtualIndex().getKeyFieldName() == null
                || getIndexResponse.getVirtualIndex().getKeyFieldName().isEmpty()) {
            throw new ElasticsearchException("Virtual index [{}] has no key field name defined.", request.index());
        }
        final SearchRequest searchRequest = new SearchRequest();
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        final BoolQueryBuilder query = QueryBuilders.boolQuery();
        for (final MultiGetRequest.Item item : connectorRequest.getItems()) {
            // With only should clauses, a document that matches any one id is returned. For
            // example, ids 7, 8 and 9 give three term clauses on the key field.
            query.should(new TermQueryBuilder(getIndexResponse.getVirtualIndex().getKeyFieldName(), item.id()));
        }
        searchSourceBuilder.query(query);
        // The size equals the item count so that one page can hold a hit for each requested id.
        // Without it, the search's default page size would cap how many items can be found.
        searchSourceBuilder.size(connectorRequest.getItems().size());
        // Only the first index of the request is searched.
        searchRequest.indices(request.indices()[0]).types(recordType).source(searchSourceBuilder);
        virtualIndexService.search(searchRequest, ActionListeners.wrap(searchResponse -> {
            toMultiGetResponse(connectorRequest, searchResponse, listener);
        }, listener::onFailure));
    }

    @Override
    protected void executeRequest(final MultiGetShardRequest request,
            final ActionListener<MultiGetShardResponse> listener) {
        // Fetching the definition first gives searchByKeyField the key field name.
        final GetIndexRequest getIndexRequest = new GetIndexRequest(request.indices()[0], null);
        virtualIndexService.getIndex(getIndexRequest, ActionListeners.wrap(getIndexResponse -> {
            searchByKeyField(request, getIndexResponse, listener);
        }, listener::onFailure));
    }

}
