/*
 * Answers a types request on the node that receives it, with no master hop. The direct executor
 * runs the handler on the calling thread; building the response only reads the ConfigurationType
 * enum.
 */
package io.siren.federate.connector.action.datasource.types;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Answers the datasource types on the local node; the list needs no datasource.
 */
public class TransportDatasourceTypesAction extends HandledTransportAction<DatasourceTypesRequest, DatasourceTypesResponse> {

    @Inject
    public TransportDatasourceTypesAction(final TransportService transportService, final ActionFilters actionFilters) {
        super(DatasourceTypesAction.NAME, transportService, actionFilters, DatasourceTypesRequest::new,
                EsExecutors.DIRECT_EXECUTOR_SERVICE);
    }

    @Override
    protected void doExecute(final Task task, final DatasourceTypesRequest request, final ActionListener<DatasourceTypesResponse> listener) {
        // The request carries nothing, so it is ignored and a fresh response is returned straight
        // away.
        listener.onResponse(new DatasourceTypesResponse());
    }
}
