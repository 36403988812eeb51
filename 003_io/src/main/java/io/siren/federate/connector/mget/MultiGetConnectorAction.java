/*
 * Answers the per-shard part of a multi-get against a virtual index with a single search.
 * masterOperation loads the definition of the first requested index, searchVirtualIndex ORs one
 * term query per item on that index's key field, and assembleResponse matches the hits back to the
 * items and records a found or not-found GetResponse at each item's location. Items and locations
 * are read from the shard request through MultiGetShardRequestAccessor and are treated as parallel
 * lists, the nth location belonging to the nth item. Responses are created through
 * MultiGetShardResponseFactory, and the work runs on the calling thread.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.connector.transport.JdbcRoutingTransportAction;

import java.io.IOException;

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
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * Multiget Connector
 * Actual logic of multiget execution by the request
 */
public class MultiGetConnectorAction extends JdbcRoutingTransportAction<MultiGetShardRequest, MultiGetShardResponse> {
    /**
     * Looks up the virtual index definition and runs the combined search.
     */
    private final VirtualIndexService virtualIndexService;
    /**
     * Fixed type given to every search issued here, whatever types the items carry.
     */
    private final String recordType = "record";

    @Inject
    public MultiGetConnectorAction(final Settings settings,
                                   final TransportService transportService,
                                   final ClusterService clusterService,
                                   final ThreadPool threadPool,
                                   final ActionFilters actionFilters,
                                   final IndexNameExpressionResolver indexNameExpressionResolver,
                                   final VirtualIndexService virtualIndexService) {

        super(settings,
                "indices:data/read/federate/connector/mget",
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                indexNameExpressionResolver,
                MultiGetShardRequest::new
        );
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(final MultiGetShardRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.blockSetting.get(this.settings));
    }

    /**
     * The empty response comes from the reflective factory and is then filled from the stream.
     */
    @Override
    protected MultiGetShardResponse readResponse(final StreamInput in) throws IOException {
        final MultiGetShardResponse response = MultiGetShardResponseFactory.createEmptyResponse();
        response.readFrom(in);
        return response;
    }

    /**
     * Walks the items in order and keeps location in step with the item index, so each result
     * lands where the caller expects it. Each item scans all hits, so two items with the same id
     * both receive the same hit. Example: items [a, b] and a single hit with id b give a not-found
     * result at the first location and a found result at the second.
     */
    private void assembleResponse(final MultiGetShardRequestAccessor connectorRequest, final ConnectorSearchResponse response,
                                  final ActionListener<MultiGetShardResponse> listener) {
        final MultiGetShardResponse multiGetShardResponse = MultiGetShardResponseFactory.createEmptyResponse();

        int location = 0;
        for (final MultiGetRequest.Item item : connectorRequest.getItems()) {
            boolean added = false;
            for (final SearchHit hit : response.getSearchResponse().getHits()) {
                // Ids match exactly, and only the first matching hit is used for an
                // item.
                if (hit.getId().equals(item.id())) {
                    // The source is rebuilt from the hit's source string, and no stored fields are
                    // carried over.
                    final BytesReference sourceRef = new BytesArray(hit.getSourceAsString());

                    final GetResult getResult = new GetResult(hit.getIndex(), hit.getType(), hit.getId(), -2L, 0, 1,
                            true, sourceRef, null);

                    multiGetShardResponse.add(connectorRequest.getLocations().get(location), new GetResponse(getResult));

                    added = true;
                    break;
                }
            }

            if (!added) {
                // A miss reports the item's own index, type and id with exists set to false and no
                // source.
                final GetResult getResult = new GetResult(item.index(), item.type(), item.id(), -2L, 0, 1,
                        false, null, null);
                multiGetShardResponse.add(connectorRequest.getLocations().get(location), new GetResponse(getResult));
            }

            ++location;
        }

        listener.onResponse(multiGetShardResponse);
    }

    /**
     * A missing or empty key field name throws here; because this runs inside the response handler
     * built by ActionListener.wrap, the exception reaches listener.onFailure.
     */
    private void searchVirtualIndex(final MultiGetShardRequest request, final GetVirtualIndexResponse getIndexResponse,
                                    final ActionListener<MultiGetShardResponse> listener) {
        final MultiGetShardRequestAccessor connectorRequest = new MultiGetShardRequestAccessor(request);

        if (getIndexResponse.getVirtualIndex().getKeyFieldName() == null || getIndexResponse.getVirtualIndex().getKeyFieldName().isEmpty()) {
            throw new ElasticsearchException("Virtual index [{}] has no key field name defined.", request.index());
        }

        final SearchRequest searchRequest = new SearchRequest();
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        final BoolQueryBuilder query = QueryBuilders.boolQuery();

        // Adds one should clause per item, so a record matches if its key field equals any
        // requested id; for ids 3 and 5 on key field "pk" the query is pk:3 OR pk:5.
        for (final MultiGetRequest.Item item : connectorRequest.getItems()) {
            query.should(new TermQueryBuilder(getIndexResponse.getVirtualIndex().getKeyFieldName(), item.id()));
        }
        searchSourceBuilder.query(query);
        // Sets the size to the number of items so the search can return a hit for every requested
        // id instead of stopping at the default page size.
        searchSourceBuilder.size(connectorRequest.getItems().size());
        // Only the first requested index is searched, and it is also the one whose definition was
        // loaded.
        searchRequest.indices(request.indices()[0]).types(recordType).source(searchSourceBuilder);

        this.virtualIndexService.search(new ConnectorSearchRequest(searchRequest), ActionListener.wrap(
                response -> assembleResponse(connectorRequest, response, listener),
                listener::onFailure
        ));
    }

    /**
     * The definition is looked up by the first index name only; a lookup failure goes straight to
     * the listener.
     */
    @Override
    protected void masterOperation(final MultiGetShardRequest request, final ActionListener<MultiGetShardResponse> listener) {
        final GetVirtualIndexRequest getIndexRequest = new GetVirtualIndexRequest(request.indices()[0], null);
        this.virtualIndexService.getVirtualIndex(getIndexRequest, ActionListener.wrap(
                response -> searchVirtualIndex(request, response, listener),
                listener::onFailure
        ));
    }
}
