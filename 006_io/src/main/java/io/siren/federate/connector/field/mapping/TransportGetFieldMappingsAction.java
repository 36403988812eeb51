/*
 * Serves get-field-mappings requests under the action name
 * indices:admin/mappings/federate/connector/fields/get by passing each one, with its listener, to
 * VirtualIndexService.getFieldMappings. checkBlock reports a read block on the mapping index named
 * in the node settings, not on the indices in the request. The executor is SAME. Responses read
 * from the transport reuse the reader of the standard GetFieldMappingsAction, so their wire format
 * matches the built-in field-mappings response.
 */
package io.siren.federate.connector.field.mapping;

import io.siren.federate.connector.action.FederateTransportAction;
import io.siren.federate.connector.config.ConnectorSettings;
import io.siren.federate.connector.service.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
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

public class TransportGetFieldMappingsAction
        extends FederateTransportAction<GetFieldMappingsRequest, GetFieldMappingsResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportGetFieldMappingsAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                                           ActionFilters actionFilters, VirtualIndexService virtualIndexService) {
        // GetFieldMappingsRequest::new is the reader that decodes incoming requests from the
        // transport stream.
        super(settings, "indices:admin/mappings/federate/connector/fields/get", transportService, clusterService, actionFilters, GetFieldMappingsRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executor() {
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(GetFieldMappingsRequest request, ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.MAPPING_INDEX_NAME.get(settings));
    }

    @Override
    protected GetFieldMappingsResponse newResponse(StreamInput in) throws IOException {
        // Decoding goes through GetFieldMappingsAction's response reader instead of a constructor,
        // so any change to that response's wire format applies here as well.
        return GetFieldMappingsAction.INSTANCE.getResponseReader().read(in);
    }

    @Override
    protected void doExecute(GetFieldMappingsRequest request, ActionListener<GetFieldMappingsResponse> listener) {
        virtualIndexService.getFieldMappings(request, listener);
    }
}
