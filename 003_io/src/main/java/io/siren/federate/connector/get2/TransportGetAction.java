/*
 * Serves a single-document get against a virtual index by turning it into a search.
 * masterOperation first fetches the virtual index definition, searchVirtualIndex then builds a
 * term query on that index's key field with the requested id, and buildGetResponse converts the
 * first search hit into a GetResponse. Each step runs inside the previous step's callback, so the
 * listener is answered once at the end of the chain and a failure at any stage goes to
 * listener.onFailure. Requests are refused while the configured block index is read-blocked, and
 * the work runs on the get thread pool.
 */
package io.siren.federate.connector.get2;

import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.connector.transport.JdbcRoutingTransportAction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetAction;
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
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.connector.settings.ConnectorSettings;

public class TransportGetAction extends JdbcRoutingTransportAction<GetRequest, GetResponse> {

    /**
     * Used both to look up the virtual index definition and to run the search against it.
     */
    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportGetAction(final Settings settings,
                              final TransportService transportService,
                              final ClusterService clusterService,
                              final ThreadPool threadPool,
                              final ActionFilters actionFilters,
                              final IndexNameExpressionResolver indexNameExpressionResolver,
                              final VirtualIndexService virtualIndexService) {

        super(settings,
            "indices:data/read/federate/connector/get",
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            indexNameExpressionResolver,
            GetRequest::new
        );
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        return ThreadPool.Names.GET;
    }

    @Override
    protected ClusterBlockException checkBlock(final GetRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.blockSetting.get(this.settings));
    }

    /**
     * Starts from the stock get action's empty response and reads the serialized fields into it.
     */
    @Override
    protected GetResponse readResponse(final StreamInput in) throws IOException {
        final GetResponse response = GetAction.INSTANCE.newResponse();
        response.readFrom(in);
        return response;
    }

    /**
     * A document counts as found when the search reports at least one total hit, and only the
     * first hit is used, so if the key field matches two records the second is ignored. On a miss
     * the type, fields and source stay null. Index and id come from the request, not from the hit,
     * and the numeric metadata passed to GetResult is fixed rather than taken from the hit.
     */
    private void buildGetResponse(@Nonnull final GetRequest request, @Nonnull final ConnectorSearchResponse virtualIndexSearchResponse,
        @Nonnull final ActionListener<GetResponse> listener) {

        final SearchResponse searchResponse = virtualIndexSearchResponse.getSearchResponse();
        final boolean exists = searchResponse.getHits().getTotalHits() > 0;
        final String type;
        final Map<String, DocumentField> fields;
        final BytesReference sourceRef;
        if (exists) {
            final SearchHit searchHit = searchResponse.getHits().getHits()[0];
            type = searchHit.getType();
            // Copies each hit field into a new map keyed by field name, so the response holds its
            // own DocumentField objects.
            fields = new HashMap<>();
            for (final DocumentField hitField : searchHit.getFields().values()) {
                fields.put(hitField.getName(), new DocumentField(hitField.getName(), hitField.getValues()));
            }
            sourceRef = searchResponse.getHits().getHits()[0].getSourceRef();
        } else {
            type = null;
            fields = null;
            sourceRef = null;
        }

        final GetResult getResult = new GetResult(request.index(), type, request.id(), -2L, 0, 1,
            exists, sourceRef, fields);

        listener.onResponse(new GetResponse(getResult));
    }

    /**
     * A missing or empty key field name makes the term query impossible. The exception thrown here
     * runs inside the response handler built by ActionListener.wrap, which routes it to
     * listener.onFailure. The search keeps the request's indices and type and matches documents
     * whose key field equals the requested id; for example, key field "pk" and id "7" give the
     * term query pk:7.
     */
    private void searchVirtualIndex(@Nonnull final GetRequest request, @Nonnull final GetVirtualIndexResponse getIndexResponse,
        @Nonnull final ActionListener<GetResponse> listener) {

        if (getIndexResponse.getVirtualIndex().getKeyFieldName() == null || getIndexResponse.getVirtualIndex().getKeyFieldName().isEmpty()) {
            throw new ElasticsearchException("Virtual index: {} has no key field name defined.", request.index());
        }

        final SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(request.indices()).types(request.type())
            .source(new SearchSourceBuilder().query(QueryBuilders.termQuery(getIndexResponse.getVirtualIndex().getKeyFieldName(), request.id())));

        this.virtualIndexService.search(new ConnectorSearchRequest(searchRequest), ActionListener.wrap(
            response -> buildGetResponse(request, response, listener),
            listener::onFailure
        ));
    }

    /**
     * The virtual index is looked up by the request's index name alone, with the second argument
     * left null; a lookup failure goes directly to the listener.
     */
    @Override
    protected void masterOperation(final GetRequest request, final ActionListener<GetResponse> listener) {
        final GetVirtualIndexRequest getIndexRequest = new GetVirtualIndexRequest(request.index(), null);
        this.virtualIndexService.getVirtualIndex(getIndexRequest, ActionListener.wrap(
            response -> searchVirtualIndex(request, response, listener),
            listener::onFailure
        ));
    }

}
