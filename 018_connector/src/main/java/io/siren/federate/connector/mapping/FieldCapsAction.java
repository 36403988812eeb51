/*
 * Answers field-capabilities requests for the connector through JdbcRoutingAction's hooks. The
 * overrides checkIndexBlock, executeRequest and createResponse take an untyped ActionRequest, cast
 * it to FieldCapabilitiesRequest and pass it to typed helpers. The block check guards the index
 * named by QUERY_INDEX_SETTING. The work is delegated to VirtualIndexService.getFieldCaps, which
 * completes the listener.
 */
package io.siren.federate.connector.mapping;

import io.siren.federate.connector.action.FieldCapabilitiesResponse;
import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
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

public class FieldCapsAction extends JdbcRoutingAction {

    private final VirtualIndexService indexService;

    @Inject
    public FieldCapsAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // This name sits under indices:data/read rather than the indices:admin namespace used by
        // the mapping actions. FieldCapabilitiesRequest::new is the reader for incoming requests.
        super(settings, "indices:data/read/federate/connector/field_caps", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, FieldCapabilitiesRequest::new);
        this.indexService = indexService;
    }

    @Override
    protected String executorName() {
        // Names a dedicated executor rather than a built-in pool, so field-caps work does not
        // share threads with the management actions.
        return "federate.connector.query";
    }

    /**
     * This is a typed overload, not an override, and is reached through the cast in the
     * ActionRequest variant below. Null means the query index has no READ block.
     */
    protected ClusterBlockException checkIndexBlock(final FieldCapabilitiesRequest request,
            final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.QUERY_INDEX_SETTING.get(this.settings));
    }

    protected FieldCapabilitiesResponse emptyResponse() {
        // Builds the connector's own FieldCapabilitiesResponse class, not the stock Elasticsearch
        // one.
        return new FieldCapabilitiesResponse();
    }

    protected void executeFieldCaps(final FieldCapabilitiesRequest request,
            final ActionListener<FieldCapabilitiesResponse> listener) throws Exception {
        this.indexService.getFieldCaps(request, listener);
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final ActionRequest request, final ClusterState state) {
        // The cast holds for requests built by the reader given to super; any other ActionRequest
        // type throws ClassCastException here.
        return checkIndexBlock((FieldCapabilitiesRequest) request, state);
    }

    @Override
    protected void executeRequest(final ActionRequest request, final ActionListener listener) throws Exception {
        // The raw listener is passed unchecked into the typed helper, so the service must complete
        // it with a FieldCapabilitiesResponse.
        executeFieldCaps((FieldCapabilitiesRequest) request, listener);
    }

    @Override
    protected ActionResponse createResponse() {
        return emptyResponse();
    }

}
