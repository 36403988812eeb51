package io.siren.federate.connector.action.index.mappings;

import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Answers the field capabilities of a virtual index, which the virtual index service gets from its
 * datasource. Any node can answer, since the virtual indices are in the cluster metadata.
 */
public class TransportGetMappingsAction extends HandledTransportAction<FieldCapabilitiesRequest2, IndexFieldCapsResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportGetMappingsAction(final TransportService transportService, final ActionFilters actionFilters,
                                      final VirtualIndexService virtualIndexService) {
        super(ConnectorFieldCapabilitiesAction.NAME, transportService, actionFilters, FieldCapabilitiesRequest2::new,
                transportService.getThreadPool().executor(ThreadPool.Names.MANAGEMENT));
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected void doExecute(final Task task, final FieldCapabilitiesRequest2 request, final ActionListener<IndexFieldCapsResponse> listener) {
        virtualIndexService.getFieldCapabilities(request, listener);
    }
}
