/*
 * Answers full mapping requests for the connector through JdbcRoutingAction's hooks. Each untyped
 * override casts the ActionRequest to MappingsRequest and forwards it to a typed helper. Blocks
 * are checked on the index named by QUERY_INDEX_SETTING. The lookup goes to
 * VirtualIndexService.getMappings, which completes the listener with the stock
 * GetMappingsResponse. Unlike the other connector actions, this one runs on the calling thread.
 */
package io.siren.federate.connector.mapping;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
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

public class MappingsAction extends JdbcRoutingAction {

    private final VirtualIndexService indexService;

    @Inject
    public MappingsAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // MappingsRequest::new is the reader for incoming requests under this admin mappings name.
        super(settings, "indices:admin/mappings/federate/connector/get", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, MappingsRequest::new);
        this.indexService = indexService;
    }

    @Override
    protected String executorName() {
        // SAME runs the work directly on the calling thread with no hand-off. Anything slow inside
        // getMappings therefore holds up that thread.
        return ThreadPool.Names.SAME;
    }

    /**
     * Typed overload reached through the cast below. Null means the query index carries no READ
     * block.
     */
    protected ClusterBlockException checkIndexBlock(final MappingsRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.QUERY_INDEX_SETTING.get(this.settings));
    }

    protected GetMappingsResponse emptyResponse() {
        // Takes a blank response from the stock GetMappingsAction, so this response shares the
        // built-in mappings API format.
        return GetMappingsAction.INSTANCE.newResponse();
    }

    protected void executeMappings(final MappingsRequest request,
            final ActionListener<GetMappingsResponse> listener) throws Exception {
        this.indexService.getMappings(request, listener);
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final ActionRequest request, final ClusterState state) {
        // The cast holds for requests built by the reader given to super; any other type throws
        // ClassCastException.
        return checkIndexBlock((MappingsRequest) request, state);
    }

    @Override
    protected void executeRequest(final ActionRequest request, final ActionListener listener) throws Exception {
        // The raw listener goes unchecked into the typed helper and must be completed with a
        // GetMappingsResponse.
        executeMappings((MappingsRequest) request, listener);
    }

    @Override
    protected ActionResponse createResponse() {
        return emptyResponse();
    }

}
