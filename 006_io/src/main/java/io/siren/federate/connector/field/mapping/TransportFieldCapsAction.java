/*
 * Serves field-capabilities requests for the connector by handing each one straight to
 * VirtualIndexService.getFieldCaps, which is given the listener to answer. checkBlock returns an
 * exception when the mapping index named in the node settings carries a read block. Responses that
 * arrive over the transport are rebuilt with a's StreamInput constructor.
 */
package io.siren.federate.connector.field.mapping;

import io.siren.federate.connector.action.FederateTransportAction;
import io.siren.federate.connector.config.ConnectorSettings;
import io.siren.federate.connector.service.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.fieldcaps.a;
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

public class TransportFieldCapsAction extends FederateTransportAction<FieldCapsRequest, a> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportFieldCapsAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                                           ActionFilters actionFilters, VirtualIndexService virtualIndexService) {
        super(settings, FieldCapsAction.NAME, transportService, clusterService, actionFilters, FieldCapsRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executor() {
        // Names the SAME executor, which in Elasticsearch means running on the current thread
        // instead of handing the work to a pool.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(FieldCapsRequest request, ClusterState state) {
        // A null result means the mapping index has no read block. The index name comes from
        // MAPPING_INDEX_NAME in the settings, not from the indices in the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.MAPPING_INDEX_NAME.get(settings));
    }

    @Override
    protected a newResponse(StreamInput in) throws IOException {
        return new a(in);
    }

    @Override
    protected void doExecute(FieldCapsRequest request, ActionListener<a> listener) {
        virtualIndexService.getFieldCaps(request, listener);
    }
}
