/*
 * Answers a single get request on a virtual index by searching for the document whose key field
 * equals the requested id. executeRequest looks up the virtual index definition, searchByKeyField
 * runs one term query on that index's key field, and toGetResponse turns the first hit, if any,
 * into a GetResponse. Each step is started from the previous step's listener callback, and
 * failures from the lookup or the search reach the caller's listener.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.ActionListeners;
import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.get.GetIndexRequest;
import io.siren.federate.connector.get.GetIndexResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class VirtualGetAction extends JdbcRoutingAction<GetRequest, GetResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public VirtualGetAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final VirtualIndexService virtualIndexService) {
        super(settings, "indices:data/read/federate/connector/get", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, GetRequest::new);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // Runs on the connector's query thread pool rather than on the dispatching thread.
        return "federate.connector.query";
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final GetRequest request, final ClusterState state) {
        // The block is checked on the index named by the connector's index-block setting, not on
        // the requested index. A non-null exception stops the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockSetting.get(settings));
    }

    @Override
    protected GetResponse createResponse() {
        // A not-found result with literal index, type and id names and version 1.
        return new GetResponse(new GetResult("index", "type", "id", 1, false, null, null));
    }

    private void toGetResponse(@Nonnull final GetRequest request, @Nonnull final SearchResponse searchResponse,
            @Nonnull final ActionListener<GetResponse> listener) {
        Map<String, DocumentField> fields;
        BytesReference sourceRef;
        // Only the first hit is used. totalHits also sets the exists flag below, so zero hits give
        // a not-found response with null source and fields.
        if (searchResponse.getHits().totalHits > 0) {
            fields = new HashMap<String, DocumentField>();

            // Each field is copied into a new DocumentField with the same name and values, keyed
            // by that name.
            for (final DocumentField hitField : searchResponse.getHits().getHits()[0].getFields().values()) {
                fields.put(hitField.getName(), new DocumentField(hitField.getName(), hitField.getValues()));
            }
            sourceRef = searchResponse.getHits().getHits()[0].getSourceRef();
        } else {
            fields = null;
            sourceRef = null;
        }
        // The result carries the request's index, type and id rather than the hit's, and always
        // version 1.
        final GetResult getResult = new GetResult(request.index(), request.type(), request.id(), 1,
                searchResponse.getHits().totalHits > 0, sourceRef, fields);
        listener.onResponse(new GetResponse(getResult));
    }

    private void searchByKeyField(@Nonnull final GetRequest request, @Nonnull final GetIndexResponse getIndexResponse,
            @Nonnull final ActionListener<GetResponse> listener) {
        // Without a key field there is nothing to match the id against. The check throws instead
        // of calling the listener.
        if (getIndexResponse.getVirtualIndex().getKeyFieldName() == null
                || getIndexResponse.getVirtualIndex().getKeyFieldName().isEmpty()) {
            throw new ElasticsearchException("Virtual index: {} has no key field name defined.", request.index());
        }
        final SearchRequest searchRequest = new SearchRequest();
        // All request indices and the request's type are searched. No size is set, so the default
        // page size applies, which is enough because only the first hit is read.
        searchRequest.indices(request.indices()).types(request.type())
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery(
                        getIndexResponse.getVirtualIndex().getKeyFieldName(), request.id())));
        virtualIndexService.search(searchRequest, ActionListeners.wrap(searchResponse -> {
            toGetResponse(request, searchResponse, listener);
        }, listener::onFailure));
    }

    @Override
    protected void executeRequest(final GetRequest request, final ActionListener<GetResponse> listener) {
        // The definition is looked up by the request's index, and searchByKeyField needs its key
        // field name before it can build the search.
        final GetIndexRequest getIndexRequest = new GetIndexRequest(request.index(), null);
        virtualIndexService.getIndex(getIndexRequest, ActionListeners.wrap(getIndexResponse -> {
            searchByKeyField(request, getIndexResponse, listener);
        }, listener::onFailure));
    }

}
