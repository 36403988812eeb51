/*
 * Serves get-mappings requests for the connector under
 * indices:admin/mappings/federate/connector/get by forwarding each one, with its listener, to
 * VirtualIndexService.getMappings. checkBlock returns an exception when the mapping index set in
 * the node settings is blocked for reads, and null otherwise. The executor is SAME. Responses read
 * from the transport are decoded with the reader of the standard GetMappingsAction, so they share
 * its wire format.
 */
package io.siren.federate.connector.field.mapping;

import io.siren.federate.connector.action.FederateTransportAction;
import io.siren.federate.connector.config.ConnectorSettings;
import io.siren.federate.connector.service.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportGetMappingsAction
        extends FederateTransportAction<GetMappingsRequest, GetMappingsResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportGetMappingsAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                                           ActionFilters actionFilters, VirtualIndexService virtualIndexService) {
        super(settings, "indices:admin/mappings/federate/connector/get", transportService, clusterService, actionFilters, GetMappingsRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executor() {
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(GetMappingsRequest request, ClusterState state) {
        // Only the index named by MAPPING_INDEX_NAME is checked, so a block on an index named in
        // the request does not stop this action here.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.MAPPING_INDEX_NAME.get(settings));
    }

    @Override
    protected GetMappingsResponse newResponse(StreamInput in) throws IOException {
        return GetMappingsAction.INSTANCE.getResponseReader().read(in);
    }

    @Override
    protected void doExecute(GetMappingsRequest request, ActionListener<GetMappingsResponse> listener) {
        // The service owns the reply: nothing in this class calls onResponse or onFailure, so the
        // caller is answered only through the service.
        virtualIndexService.getMappings(request, listener);
    }
}
