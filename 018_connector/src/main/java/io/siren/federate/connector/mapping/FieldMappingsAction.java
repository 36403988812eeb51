/*
 * Answers field-mapping lookups for the connector through JdbcRoutingAction's hooks. Each untyped
 * override casts the ActionRequest to FieldMappingsRequest and forwards it to a typed helper. The
 * block check targets the index named by QUERY_INDEX_SETTING. The lookup is delegated to
 * VirtualIndexService.getFieldMappings, whose listener is completed with the stock
 * GetFieldMappingsResponse, so callers receive the usual Elasticsearch response shape.
 */
package io.siren.federate.connector.mapping;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class FieldMappingsAction extends JdbcRoutingAction {

    private final VirtualIndexService indexService;

    @Inject
    public FieldMappingsAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // The name is under indices:admin/mappings, like the stock field-mapping action.
        // FieldMappingsRequest::new rebuilds incoming requests.
        super(settings, "indices:admin/mappings/federate/connector/fields/get", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, FieldMappingsRequest::new);
        this.indexService = indexService;
    }

    @Override
    protected String executorName() {
        // Uses the same named executor as the field-caps action.
        return "federate.connector.query";
    }

    /**
     * Typed overload reached through the cast in the ActionRequest override. It checks for a READ
     * block on the query index, not on the indices in the request.
     */
    protected ClusterBlockException checkIndexBlock(final FieldMappingsRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.QUERY_INDEX_SETTING.get(this.settings));
    }

    protected GetFieldMappingsResponse emptyResponse() {
        // Takes a blank response from the stock GetFieldMappingsAction, so this response stays
        // wire-compatible with the built-in field-mappings API.
        return GetFieldMappingsAction.INSTANCE.newResponse();
    }

    protected void executeFieldMappings(final FieldMappingsRequest request,
            final ActionListener<GetFieldMappingsResponse> listener) throws Exception {
        this.indexService.getFieldMappings(request, listener);
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final ActionRequest request, final ClusterState state) {
        // The cast holds for requests built by the reader given to super; any other request type
        // throws ClassCastException.
        return checkIndexBlock((FieldMappingsRequest) request, state);
    }

    @Override
    protected void executeRequest(final ActionRequest request, final ActionListener listener) throws Exception {
        // The raw listener is handed on unchecked, so the service must complete it with a
        // GetFieldMappingsResponse.
        executeFieldMappings((FieldMappingsRequest) request, listener);
    }

    @Override
    protected ActionResponse createResponse() {
        return emptyResponse();
    }

}
